/*
 * Lazy log message supplier recording that the user is not logged in.
 */
package app.controller

private object LogUserNotLoggedIn : () -> Any {
    override fun invoke() = "user is not logged in"
}
