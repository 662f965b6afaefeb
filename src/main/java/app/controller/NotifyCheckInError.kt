/*
 * Listener action that passes the stored error to onCheckInError.
 */
package app.controller

private class NotifyCheckInError(private val error: Error) : (ControllerListener) -> Unit {
    override fun invoke(listener: ControllerListener) = listener.onCheckInError(error)
}
