package app.controller

/**
 * Passes the given error to onCheckInError of each listener it is invoked with.
 */
private class NotifyCheckInError(private val error: Error) : (Controller.Delegate) -> Unit {
    override fun invoke(listener: Controller.Delegate) = listener.onCheckInFailed(error)
}
