/*
 * Lazy log message supplier recording a checkAccessToken() call.
 */
package app.controller

private object LogCheckAccessToken : () -> Any {
    override fun invoke() = "checkAccessToken()"
}
