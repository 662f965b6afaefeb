/*
 * Supplies a lazily built message naming a method that needs a token.
 */
package app.payment.backend

class TokenRequiredMessage(private val methodName: String) : () -> Any {
    override fun invoke(): Any = "$methodName() requires a set token."
}
