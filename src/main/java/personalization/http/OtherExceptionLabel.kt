/*
 * Singleton () -> Any that always returns one fixed label string.
 */
package personalization.http

internal object OtherExceptionLabel : () -> Any {
    override fun invoke(): Any = "Other Exception"
}
