/*
 * Lazy log message supplier for an expired access token.
 */
package app.controller

private object LogAccessTokenExpired2 : () -> Any {
    override fun invoke() = "AccessToken expired"
}
