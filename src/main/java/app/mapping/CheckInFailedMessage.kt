/*
 * Singleton function object returning fixed log text for the check-in-failure callback.
 */
package app.mapping

object CheckInFailedMessage : () -> Any {
    override fun invoke(): Any = "onCheckInFailed(error)"
}
