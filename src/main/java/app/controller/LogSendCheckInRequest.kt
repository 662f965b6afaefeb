/*
 * Lazy log message for sendCheckInRequest; it includes no argument values.
 */
package app.controller

private object LogSendCheckInRequest : () -> Any {
    override fun invoke() = "sendCheckInRequest(payload:,accessToken:)"
}
