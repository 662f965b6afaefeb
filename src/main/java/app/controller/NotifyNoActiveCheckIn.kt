package app.controller

/**
 * Holds no data, so one object; reports a new NoActiveCheckIn error via onCheckInError.
 */
private object NotifyNoActiveCheckIn : (Controller.Delegate) -> Unit {
    override fun invoke(listener: Controller.Delegate) =
            listener.onCheckInFailed(Error(ErrorCode.NoActiveCheckIn))
}
