/*
 * Singleton () -> Any returning the same fixed label string each call.
 */
package personalization.http

internal object SerializationExceptionLabel : () -> Any {
    override fun invoke() = "SerializationException"
}
