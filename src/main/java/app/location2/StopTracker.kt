package app.location2

import app.beacon.firstBeacon
import app.beacon.toBeacons
import app.device.DateTime
import app.geo.Coordinate2d
import app.location.LinkProvider
import app.location.LocationProvider
import app.tracking.Event
import gis.provider.source.DataProvider

/**
 * Turns location updates into StopFound, StopUpdate and StopLost events. lastStop holds the stop
 * last reported as found, or null when none is held.
 */
class StopTracker(
    private val locationProvider: LocationProvider,
    private val configuration: StopInfoProviderConfiguration,
    listeners: List<LinkProvider.Listener> = emptyList(),
    gisProvider: DataProvider
) : LinkProvider(listeners), LinkProvider.Listener {

    private val providerName = "Provider.StopInfo"
    private var lastStop: Event.StopInfo? = null
    private var lastEvent: Event? = null

    /**
     * Built once at construction. Unless showAllStops() is set, nearby results are filtered
     * against these ids.
     */
    private val stopIds: HashSet<String> =
        gisProvider.beacons.beacons.map { it.globalId }.toHashSet()
    private val gis = gisProvider.stopAreas

    override val name: String
        get() = providerName

    override fun start() {
        locationProvider.addListener(this)
    }

    override fun stop() {
        locationProvider.removeListener(this)
        lastStop = null
        lastEvent = null
    }

    /**
     * LocationUpdate events must carry a location, because the !! throws otherwise.
     */
    override fun onEvent(provider: LinkProvider, event: Event) {
        if (event.action == Event.Action.LocationUpdate &&
            event.location!!.source == "gps"
        ) {
            handleGps(event)
            return
        }

        if (event.action == Event.Action.LocationUpdate && event.location!!.source == "beacon") {
            handleBeacon(event)
            return
        }

        // StopLost is emitted only when a stop is held, so repeated unknowns stay silent.
        if (event.action == Event.Action.LocationUnknown) {
            lastStop?.let {
                send(
                    Event(
                        action = Event.Action.StopLost, stopInfo = listOf(it),
                    )
                )
                lastStop = null
            }
        }
    }

    private fun handleBeacon(event: Event) {
        val lastStop = this.lastStop

        // Only the first beacon of the update is considered.
        val currentBeacon = event.beaconInfo?.firstOrNull()
        if (currentBeacon == null) {
            if (lastStop == null) {
                return
            }

            val lastEvent = this.lastEvent
            // If the beacon vanished but a GPS fix under 30 seconds old exists, that fix decides
            // instead of dropping the stop at once.
            if (lastEvent != null && lastEvent.datetime!!.secondsUntilNow() < 30) {
                handleGps(lastEvent)
            } else {
                notifyLostOne(lastStop)
            }

            return
        }

        val actualStop =
            gis.findNearbyByName(currentBeacon.globalId, currentBeacon.coord).firstBeacon()

        if (actualStop == null) {
            if (lastStop != null) {
                notifyLostOne(lastStop)
            }
            return
        }

        if (lastStop == null) {
            notifyFoundOne(actualStop)
            return
        }

        // Same stop id means no event. A null stop id never counts as a match here.
        if (actualStop.stopId != null && actualStop.stopId == lastStop.stopId) {
            return
        }

        // A sibling under the same parent is reported as an update rather than as lost plus found.
        if (actualStop.parentId != null && actualStop.parentId == lastStop.parentId) {
            notifyUpdateOne(actualStop)
            return
        }

        // The old stop is released before the new one is reported.
        notifyLostOne(lastStop)
        notifyFoundOne(actualStop)
    }

    private fun handleGps(event: Event?) {
        if (event == null) {
            return
        }

        val location = event.location!!

        val lastStop = this.lastStop

        // Fixes without WGS84 coordinates are ignored and do not replace lastEvent.
        val coord = location.wgs84 ?: return
        // Providers send their events without a time; it is set here so the beacon fallback can
        // tell the age of this fix.
        lastEvent = if (event.datetime == null) event.copy(datetime = DateTime()) else event

        val currentStops = stopsNear(coord.toMercator())

        // A missing accuracy or one of 600 or more is too coarse to find a stop. It can only drop
        // the held stop, when no nearby stop shares its parent id.
        if (location.accuracy == null || location.accuracy >= 600) {
            if (lastStop != null && !currentStops.containsKey(lastStop)) {
                send(
                    Event(
                        action = Event.Action.StopLost, stopInfo = listOf(lastStop),
                    )
                )
                this.lastStop = null
            }

            return
        }

        if (lastStop == null) {
            if (currentStops.isNotEmpty()) {
                send(
                    Event(
                        action = Event.Action.StopFound, stopInfo = currentStops,
                    )
                )
                // The event carries every nearby stop, but only the first is held.
                this.lastStop = currentStops.first()
            }

            return
        }

        if (currentStops.hasMatchingStop(lastStop)) {
            return
        }

        // Same parent but a different stop gives StopUpdate, not StopLost.
        if (currentStops.containsKey(lastStop)) {
            send(
                Event(
                    action = Event.Action.StopUpdate, stopInfo = currentStops,
                )
            )
            this.lastStop = currentStops.first()
            return
        }

        send(
            Event(
                action = Event.Action.StopLost, stopInfo = listOf(lastStop),
            )
        )
        this.lastStop = null

        if (currentStops.isNotEmpty()) {
            this.lastStop = currentStops.first()
            send(
                Event(
                    action = Event.Action.StopFound, stopInfo = currentStops,
                )
            )
        }
    }

    private fun notifyLostOne(lastStop: Event.StopInfo) {
        notifyLost(listOf(lastStop))
    }

    private fun notifyLost(currentStops: List<Event.StopInfo>) {
        send(
            Event(
                action = Event.Action.StopLost, stopInfo = currentStops,
            )
        )
        this.lastStop = null
    }

    private fun notifyFound(currentStops: List<Event.StopInfo>) {
        send(
            Event(
                action = Event.Action.StopFound, stopInfo = currentStops,
            )
        )
        // Throws on an empty list. Callers here always pass one element.
        this.lastStop = currentStops[0]
    }

    private fun notifyFoundOne(actualStop: Event.StopInfo) {
        notifyFound(listOf(actualStop))
    }

    private fun notifyUpdateOne(actualStop: Event.StopInfo) {
        notifyUpdate(listOf(actualStop))
    }

    private fun notifyUpdate(currentStops: List<Event.StopInfo>) {
        send(
            Event(
                action = Event.Action.StopUpdate, stopInfo = currentStops,
            )
        )
        this.lastStop = currentStops[0]
    }

    private fun stopsNear(coord: Coordinate2d): List<Event.StopInfo> {
        val stops = queryGis(coord)
        return (
                if (configuration.showAllStops) stops
                else stops.withoutStops(stopIds)
                ).toBeacons()
    }

    private fun queryGis(coord: Coordinate2d, radius: Double = 30.0) = gis.findNearby(coord, radius)

    /**
     * Compares parent ids only, so two stops that both have a null parentId match.
     */
    private fun List<Event.StopInfo>.containsKey(key: Event.StopInfo): Boolean {
        return any {
            it.parentId == key.parentId
        }
    }

    /** Matches by stop id when [info] has one, otherwise by parent id. */
    fun List<Event.StopInfo>.hasMatchingStop(info: Event.StopInfo): Boolean {
        return any {
            if (info.stopId != null) {
                it.stopId == info.stopId
            } else {
                it.parentId == info.parentId
            }
        }
    }
}
