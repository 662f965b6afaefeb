/*
 * Lazy log message supplier recording a deleteAccessToken() call.
 */
package app.controller

private object LogDeleteAccessToken : () -> Any {
    override fun invoke() = "deleteAccessToken()"
}
