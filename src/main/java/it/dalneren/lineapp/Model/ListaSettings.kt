/*
 * Bundles esito, dashboard settings, spot settings and questions, compared by value.
 */
package it.dalneren.lineapp.Model

data class ListaSettings(
    var esito:String,
    var settings: SettingsDash,
    var spots:List<SpotSetting>,
    var questions: Questions
)
{
}
