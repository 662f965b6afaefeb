/*
 * Singleton function object returning fixed log text for the successful check-in callback.
 */
package app.mapping

object DidCheckInMessage : () -> Any {
    override fun invoke(): Any = "onDidCheckIn(forRequest, ticket)"
}
