package app.controller

/**
 * Log text for a listener call that threw; the listener is shown via its toString.
 */
private class LogDelegateException(private val listener: Controller.Delegate) : () -> Any {
    override fun invoke() = "Exception while informing delegate $listener"
}
