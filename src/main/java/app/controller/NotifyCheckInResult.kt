package app.controller

/**
 * Reports the error through the general onError, not onCheckInError.
 */
private class NotifyCheckInResult(private val error: Error) : (Controller.Delegate) -> Unit {
    override fun invoke(listener: Controller.Delegate) = listener.onError(error)
}
