/*
 * Lazy log supplier that returns the message given to it unchanged.
 */
package app.controller

private class LogStringMessage(private val message: String) : () -> Any {
    override fun invoke() = message
}
