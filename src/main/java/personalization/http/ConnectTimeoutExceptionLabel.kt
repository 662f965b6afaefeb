/*
 * Singleton () -> Any that always returns the same fixed label string.
 */
package personalization.http

internal object ConnectTimeoutExceptionLabel : () -> Any {
    override fun invoke() = "ConnectTimeoutException"
}
