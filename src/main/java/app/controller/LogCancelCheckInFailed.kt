/*
 * Lazy log message supplier for a failed check-in cancellation.
 */
package app.controller

private object LogCancelCheckInFailed : () -> Any {
    override fun invoke() = "Cancel Check-In failed."
}
