package app.location

import app.beacon.BeaconProvider
import app.tracking.Event

/**
 * Fuses location updates from the internal GPS and BLE beacon providers,
 * prioritizing the BLE beacon location.
 *
 * This provider will perform the following:
 * - Send BLE location updates immediately
 * - If it receives an [Event.Action.LocationUnknown] update from the BLE provider, it
 *   will try to get a valid GPS location from the internal location provider (see [SystemLocationProvider]).
 * - If it gets a location update from the internal location provider, it will only
 *   send that update if the BLE provider has no current location.
 */
class FusedLocationProvider(
    private val gpsProvider: LocationProvider,
    private val beaconProvider: BeaconProvider
) : LocationProvider(), LinkProvider.Listener {
    override val name = "Provider.FusedLocation"
    private var lastLocation: Event.Location? = null

    /**
     * Registers with both providers at construction, so events can arrive before start() is
     * called.
     */
    init {
        this.gpsProvider.addListener(this)
        this.beaconProvider.addListener(this)
    }

    override fun onEvent(provider: LinkProvider, event: Event) {
        // A beacon LocationUnknown leaves lastLocation unchanged; the GPS fix, if any, is sent as
        // a LocationUpdate instead.
        if (event.action == Event.Action.LocationUnknown && provider == beaconProvider) {
            logger.info { "Received ${event.action}: $event" }
            val location = gpsProvider.lastLocation()
            if (location != null) {
                val locationEvent = Event(
                    action = Event.Action.LocationUpdate,
                    location = location
                )
                logger.info { "Sending available gps location: $locationEvent" }
                send(locationEvent)
            } else {
                logger.info { "No valid GPS location available. sending ${event.action} event" }
                send(event)
            }
        } else if (provider == beaconProvider) {
            logger.info { "Sending BLE event: $event" }
            // Beacon events always overwrite lastLocation, including with a null location.
            lastLocation = event.location
            send(event)
        } else {
            // GPS events are forwarded only while the beacon provider reports no location; events
            // from any other provider are dropped.
            if (provider == gpsProvider && beaconProvider.lastLocation() == null) {
                logger.info { "Sending GPS event: $event" }
                lastLocation = event.location
                send(event)
            }
        }
    }

    override fun start() {
        gpsProvider.start()
        beaconProvider.start()
    }

    override fun stop() {
        gpsProvider.stop()
        beaconProvider.stop()
    }

    /**
     * Returns the last known location.
     *
     * GPS and BLE locations are handled differently here.
     *
     * [lastLocation] is updated with the location of the events forwarded from
     * its nested location providers (gps and ble),
     * EXCEPT for [Event.Action.LocationUnknown] events from the beacon provider,
     * and in that case we ask the GPS provider for a gps location fix.
     */
    override fun lastLocation(): Event.Location? {
        return lastLocation
    }
}
