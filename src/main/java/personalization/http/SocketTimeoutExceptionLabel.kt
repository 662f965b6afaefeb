/*
 * Singleton () -> Any returning this exact label string on every call.
 */
package personalization.http

internal object SocketTimeoutExceptionLabel : () -> Any {
    override fun invoke() = "SockeTimeoutException"
}
