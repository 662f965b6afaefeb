/*
 * Singleton function object returning fixed log text for the successful check-out callback.
 */
package app.mapping

object DidCheckOutMessage : () -> Any {
    override fun invoke(): Any = "onDidCheckOut(data, checkInData)"
}
