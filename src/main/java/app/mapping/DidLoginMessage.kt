/*
 * Singleton function object returning fixed log text for the completed login callback.
 */
package app.mapping

public object DidLoginMessage : () -> Any {
    override fun invoke(): Any = "onDidLogin()"
}
