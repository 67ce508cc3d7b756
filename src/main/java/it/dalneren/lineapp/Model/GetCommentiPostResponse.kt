package it.dalneren.lineapp.Model

/**
 * The comments of a board post as Fragment_commento_generico reloads them: result_code above 0
 * means the list is valid, otherwise result_text says why.
 */
class GetCommentiPostResponse(
    var result_code: Int,
    var result_text: String,
    var commenti: MutableList<Commento>
)
