/*
 * Lazy log message supplier recording a checkAccessTokenForCheckIn() call.
 */
package app.controller

private object LogCheckAccessTokenForCheckIn : () -> Any {
    override fun invoke() = "checkAccessTokenForCheckIn()"
}
