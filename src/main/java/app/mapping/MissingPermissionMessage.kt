/*
 * Singleton function object returning fixed log text for a missing location permission.
 */
package app.mapping

object MissingPermissionMessage : () -> Any {
    override fun invoke(): Any = "Missing location permission!"
}
