/*
 * Lazy log message supplier recording that a check-in was cancelled.
 */
package app.controller

private object LogCheckInCancelled : () -> Any {
    override fun invoke() = "Check-In cancelled."
}
