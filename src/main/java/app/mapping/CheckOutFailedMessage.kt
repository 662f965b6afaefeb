/*
 * Singleton function object returning fixed log text for the check-out-failure callback.
 */
package app.mapping

object CheckOutFailedMessage : () -> Any {
    override fun invoke(): Any = "onCheckOutFailed(error)"
}
