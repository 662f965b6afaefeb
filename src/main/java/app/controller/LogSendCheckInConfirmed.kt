/*
 * Lazy log message for sendCheckInConfirmed; it includes no argument values.
 */
package app.controller

private object LogSendCheckInConfirmed : () -> Any {
    override fun invoke() = "sendCheckInConfirmed(tripId:,accessToken:)"
}
