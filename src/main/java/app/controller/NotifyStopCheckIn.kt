package app.controller

/**
 * Takes no data; only calls onStopCheckIn on each listener, so one shared object.
 */
private object NotifyStopCheckIn : (Controller.Delegate) -> Unit {
    override fun invoke(listener: Controller.Delegate) = listener.onDidLogout()
}
