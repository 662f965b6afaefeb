/*
 * Singleton () -> Any returning one constant label string on each call.
 */
package personalization.http

internal object HttpRequestTimeoutExceptionLabel : () -> Any {
    override fun invoke() = "HttpRequestTimeoutException"
}
