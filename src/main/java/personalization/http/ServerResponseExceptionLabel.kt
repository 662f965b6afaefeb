/*
 * Singleton () -> Any that always yields one constant label string.
 */
package personalization.http

internal object ServerResponseExceptionLabel : () -> Any {
    override fun invoke() = "ServerResponseException"
}
