/*
 * Builds log lines that start with the logger name in brackets, optionally followed by a tag or a
 * chain of causes. Each function calls the message lambda itself, so every formatting call runs
 * the caller's lambda again.
 */
package logging

internal object LogFormatter {

    fun formatMessage(
        loggerName: String,
        msg: () -> String,
    ): String {
        val m = msg()
        val s = "[${loggerName}] ${m}"
        return s
    }

    /**
     * Each throwable is rendered with toString. For example, an exception with one cause gives ",
     * Caused by: 'outer', Caused by: 'inner'", and null gives an empty string.
     */
    private fun formatCauses(e: Throwable?): String {
        if (e == null) return ""
        var c: Throwable? = e
        var result = ""
        // Stops at a throwable that reports itself as its own cause
        while (c != null && c.cause != c) {
            result += ", Caused by: '$c'"
            c = c.cause
        }
        return result
    }

    fun formatMessageWithCause(
        loggerName: String,
        msg: () -> String,
        e: Throwable?
    ): String {
        val m = msg()
        val s = "[${loggerName}] ${m}"
        return s + formatCauses(e)
    }


    /**
     * The tag goes between the name and the message, as in "[Net] HTTP text".
     */
    fun formatTaggedMessage(loggerName: String, tag: String, msg: () -> String): String {

        val message =
            "[${loggerName}] ${tag} ${msg()}"

        return message

    }
}
