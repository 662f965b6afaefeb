/*
 * Lazy log message for a new check-in dropped because one is running.
 */
package app.controller

private object LogDuplicateCheckIn : () -> Any {
    override fun invoke() = "Detected running checkIn request. Dismissing new checkIn request."
}
