/*
 * Singleton function object returning fixed log text for disabled location services.
 */
package app.mapping

object LocationServicesDisabledMessage : () -> Any {
    override fun invoke(): Any = "LocationServices disabled!"
}
