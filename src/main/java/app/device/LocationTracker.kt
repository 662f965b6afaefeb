/*
 * Sends each streamed location from one FusedLocationSource to every listener, in list order.
 * start and stop control that stream, while requestLocation makes a separate one-shot request
 * whose result goes only to its caller.
 */
package app.device

internal class LocationTracker(
    private val listeners: List<LocationListener>,
    private val context: Environment
) {

    private val locationProvider: FusedLocationSource =
        FusedLocationSource(
            context
        ) { location ->
            listeners.forEach { listener -> listener.onLocation(location) }
        }

    suspend fun requestLocation(): SystemLocation {
        return locationProvider.getCurrentLocation()

    }

    fun start() {
        locationProvider.startUpdates()
    }

    fun stop() {
        locationProvider.stopUpdates()
    }

    interface LocationListener {
        fun onLocation(location: SystemLocation)
    }
}
