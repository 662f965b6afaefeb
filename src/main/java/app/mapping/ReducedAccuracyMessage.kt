/*
 * Singleton function object returning fixed log text for approximate-only location permission.
 */
package app.mapping

object ReducedAccuracyMessage : () -> Any {
    override fun invoke(): Any = "Reduced location accuracy permission"
}
