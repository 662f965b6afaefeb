/*
 * Singleton function object returning fixed log text for the failed-login callback.
 */
package app.mapping

object LoginFailedMessage : () -> Any {
    override fun invoke(): Any = "onLoginFailed(error)"
}
