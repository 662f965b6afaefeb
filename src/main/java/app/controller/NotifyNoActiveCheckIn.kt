/*
 * Listener action that reports a new NoActiveCheckIn error through onCheckInError.
 */
package app.controller

private object NotifyNoActiveCheckIn : (ControllerListener) -> Unit {
    override fun invoke(listener: ControllerListener) =
            listener.onCheckInError(Error(ErrorCode.NoActiveCheckIn))
}
