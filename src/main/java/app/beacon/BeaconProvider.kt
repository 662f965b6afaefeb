package app.beacon

import app.device.Beacon
import app.device.BeaconRanger
import app.device.Environment
import app.location.LocationProvider
import app.tracking.Event
import gis.provider.source.DataProvider

/**
 * Locates the user by the GIS beacons in range: each ranging report sends a BeaconUpdate with the
 * known beacons, then a LocationUpdate at the nearest one (source "beacon"), or LocationUnknown
 * when none is in range.
 */
class BeaconProvider(
    private val context: Environment,
    gisProvider: DataProvider,
    private val scanPeriodSeconds: Int = 5,
) : LocationProvider(), BeaconRanger.RangingListener {
    override val name = "Provider.Beacon"
    private val gis = gisProvider.beacons
    private var ranger: BeaconRanger? = null
    private var lastLocation: Event.Location? = null

    override fun start() {
        if (ranger != null) return // already scanning: the shared provider may be started twice
        val ranger = BeaconRanger(gis.uuids.toHashSet(), this, context, scanPeriodSeconds)
        if (ranger.isRanging()) {
            this.ranger = ranger
            ranger.start()
        } else {
            logger.warn { "Bluetooth is off, no beacon ranging" }
        }
    }

    override fun stop() {
        ranger?.stop()
        ranger = null
        lastLocation = null
    }

    override fun lastLocation(): Event.Location? = lastLocation

    override fun onRanged(ranger: BeaconRanger, beacons: List<Beacon>) {
        val found = beacons.sortedBy { it.distance }.mapNotNull { beacon ->
            gis.findBeacon(beacon.uuid, beacon.major, beacon.minor)
                ?.let { Event.BeaconInfo.fromGisBeacon(it, beacon.distance) }
        }
        if (found.isNotEmpty()) send(Event(action = Event.Action.BeaconUpdate, beaconInfo = found))

        val nearest = found.firstOrNull()
        if (nearest == null) {
            lastLocation = null
            send(Event(action = Event.Action.LocationUnknown))
            return
        }
        val location = Event.Location(
            wgs84 = nearest.coord.toCoordinate(),
            accuracy = nearest.distance?.toInt(),
            source = "beacon",
        )
        lastLocation = location
        send(Event(action = Event.Action.LocationUpdate, location = location, beaconInfo = found))
    }
}
