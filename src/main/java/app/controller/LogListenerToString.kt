package app.controller

/**
 * Log message supplier; the listener's text is only built when invoke runs.
 */
private class LogListenerToString(
        private val listener: Controller.Delegate) : () -> Any {
    override fun invoke() = "$listener"
}
