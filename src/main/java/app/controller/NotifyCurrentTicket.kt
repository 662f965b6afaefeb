/*
 * Listener action that passes the stored error to the general onError.
 */
package app.controller

private class NotifyCurrentTicket(private val error: Error) : (ControllerListener) -> Unit {
    override fun invoke(listener: ControllerListener) = listener.onError(error)
}
