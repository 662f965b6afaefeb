/*
 * Singleton () -> Any that yields the same label string every call.
 */
package personalization.http

internal object IOExceptionLabel : () -> Any {
    override fun invoke() = "IOException"
}
