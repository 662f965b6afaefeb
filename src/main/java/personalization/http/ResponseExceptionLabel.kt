/*
 * Singleton () -> Any whose every invocation returns one constant label string.
 */
package personalization.http

internal object ResponseExceptionLabel : () -> Any {
    override fun invoke(): Any = "ResponseException"
}
