/*
 * Singleton function object returning fixed log text for the completed logout callback.
 */
package app.mapping

object DidLogoutMessage : () -> Any {
    override fun invoke(): Any = "onDidLogout()"
}
