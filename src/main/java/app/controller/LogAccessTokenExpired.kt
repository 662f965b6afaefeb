/*
 * Lazy log message supplier for an expired access token.
 */
package app.controller

private object LogAccessTokenExpired : () -> Any {
    override fun invoke() = "AccessToken expired"
}
