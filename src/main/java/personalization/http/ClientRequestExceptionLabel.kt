/*
 * Singleton () -> Any whose every call returns one constant label string.
 */
package personalization.http

internal object ClientRequestExceptionLabel : () -> Any {
    override fun invoke() = "ClientRequestException"
}
