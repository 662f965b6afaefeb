package app.controller

/**
 * Like LogListenerToString: builds the listener's string only when the log is written.
 */
private class LogListenerToString2(
        private val listener: Controller.Delegate) : () -> Any {
    override fun invoke() = "$listener"
}
