package it.dalneren.lineapp.UtilityClass

class QueryUrl(var url: TipoUrl) {
    private var ambiente = Ambiente.PRODUZIONE
    /**
     * Insertion order is kept, so body keys follow addParam call order; re-adding a name replaces
     * its value in place.
     */
    private val params: MutableMap<String, String> = LinkedHashMap<String, String>()

    /**
     * Values go in raw, so each must already be valid JSON. No params gives "{}".
     */
    private fun costruisciBody(): String {
        var ris = "{"
        var i = 0
        for (param in params.entries) {
            ris += " \"" + param.key + "\" : " + param.value
            if (i < (this.params.size - 1)) ris += ", "
            ++i
        }
        ris += "}"
        return ris
    }

    fun addParam(paramName: String, paramValue: String, stringaVuota: Boolean = true, square: Boolean = false) {
        val quote = stringaVuota
        var paramValue = paramValue
        if (quote) paramValue = escapeJsonString(paramValue)
        // escapeJsonString passes newlines through unchanged (a carriage return is escaped like
        // the other control characters), so the platform line separator becomes the two
        // characters \n here, whether or not quote is set.
        if (paramValue.contains(System.lineSeparator())) paramValue = paramValue.replace(System.lineSeparator(), "\\n")

        if (quote) {
            if (square)
                params[paramName] = "[\"" + paramValue + "\"]"
            else
                params[paramName] = "\"" + paramValue + "\""
        } else {
            if (square)
                params[paramName] = "[" + paramValue + "]"
            else
                params[paramName] = paramValue
        }

    }

    private fun escapeJsonString(value: String): String {
        val sb = StringBuilder(value.length)
        for (c in value) {
            when {
                c == '\\' -> sb.append("\\\\")
                c == '"' -> sb.append("\\\"")
                c == '\n' -> sb.append(c)
                c < ' ' -> sb.append(String.format("\\u%04x", c.code))
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    val body: String
        get() = costruisciBody()

    val urlCompleto: String
        get() {

            val url = Url(this.url)

            // The host depends on ambiente, and this class never changes it from PRODUZIONE. The
            // "lineapp.server" system property, when set, points PRODUZIONE at another server.
            return when {
                ambiente == Ambiente.PRODUZIONE -> System.getProperty("lineapp.server", "https://ws.backend.example/rel2/") + url.getPercorso()
                ambiente == Ambiente.PREPRODUZIONE -> "https://wstest.backend.example/" + url.getPercorso()
                else -> "https://dev.backend.example/" + url.getPercorso()
            }
        }
}
