package app.controller

/**
 * Delivers the error through the general onError callback of each listener.
 */
private class NotifyCurrentTicket(private val error: Error) : (Controller.Delegate) -> Unit {
    override fun invoke(listener: Controller.Delegate) = listener.onError(error)
}
