/*
 * Lazy log message supplier recording a getAccessToken() call.
 */
package app.controller

private object LogGetAccessToken : () -> Any {
    override fun invoke() = "getAccessToken()"
}
