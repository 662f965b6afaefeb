package app.controller

/**
 * Same listener call as NotifyCheckInError, used on the check-out failure path.
 */
private class NotifyInvalidTraffic(private val error: Error) : (Controller.Delegate) -> Unit {
    override fun invoke(listener: Controller.Delegate) = listener.onCheckInFailed(error)
}
