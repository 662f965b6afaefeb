package personalization3

/**
 * Converts a CamelCase string to snake_case.
 *
 * Examples:
 *  - "MyAPIClientID" -> "my_api_client_id"
 *  - "AString" -> "a_string"
 *  - "SimpleXMLHTTPRequest" -> "simple_xmlhttp_request"
 *  - "Already_Snake_Case" -> "already_snake_case"
 *
 * @return The snake_case version of the string.
 */
fun String.toSnakeCase(): String {
    val result = StringBuilder(this.length * 2)
    var upperRun = 0
    // Holds the latest capital, lowercased, until the next character shows whether it starts a new
    // word.
    var append: Char? = null

    this.forEachIndexed { _, c ->
        if (c.isUpperCase()) {
            if (upperRun == 0) {
                if (result.isNotEmpty() && result.last() != '_') {
                    result.append('_')
                }
            }
            append?.let { result.append(it) }
            append = c.lowercaseChar()
            upperRun++
        } else {
            if (append != null) {
                // After a run of capitals, the last one starts the next word: "XMLHttp" gives
                // "xml_http".
                if (upperRun > 1 && c.isLetter()) result.append('_')
                result.append(append)
                upperRun = 0
                append = null
            }
            result.append(c)
        }
    }
    // Flush a trailing capital, such as the "d" of "ID".
    append?.let { result.append(it) }
    return result.toString()
}
