package app.location

import app.device.DateTime
import app.device.Environment
import app.device.LocationTracker
import app.device.SystemLocation
import app.tracking.Event

class SystemLocationProvider(private val context: Environment) : LocationProvider(),
    LocationTracker.LocationListener {
    override val name = "SystemLocationProvider"
    private val gpsSource = LocationTracker(listOf(this), context)
    private var lastLocation: SystemLocation? = null

    private fun publishLocation() {
        send(
            Event(
                action = Event.Action.LocationUpdate,
                location = lastLocation?.let { toLocation(it) }
            )
        )
    }

    private fun toLocation(it: SystemLocation): Event.Location {
        return Event.Location(
            wgs84 = it.wgs84,
            accuracy = it.accuracy.toInt(),
            altitudeDeltaAccuracy = it.altitude,
            altitude = it.level,
            speed = it.speed,
            source = "gps",
            isMockLocation = it.isMockLocation
        )
    }

    override fun onLocation(location: SystemLocation) {
        val previous = lastLocation
        if (previous == null) {
            lastLocation = location
            publishLocation()
            return
        }

        val distance = previous.wgs84.distanceTo(location.wgs84)
        // Whole seconds. An out-of-order timestamp gives a negative delta, which still passes the
        // 10 second check.
        val timeDelta = location.timeStamp.epochSeconds - previous.timeStamp.epochSeconds
        val accuracyImproved = location.accuracy < previous.accuracy
        // For example, a fix 3 m and 8 s after the previous one, with equal or worse accuracy, is
        // dropped.
        if (distance <= 5 && timeDelta <= 10 && !accuracyImproved) {
            // Ignore location updates from GPS sensor that appear too close to the previous ones in terms of time and space
            logger.info { "Dropping location update. Distance $distance m, $timeDelta sec." }
            return
        }

        // Keeping the old timestamp means later nearby fixes are still measured against the first
        // fix's time. Without it, the 10 second window would restart on each accuracy improvement.
        lastLocation = if (distance < 1 && accuracyImproved) {
            // In case the location did not change much, but it received an update with more accurate readings
            // (e.g. from just switching on GPS after being on network source)
            // maintain the previous timestamp, so the requirement for the 10sec time threshold should still kick in
            location.copy(timeStamp = previous.timeStamp)
        } else {
            location
        }
        publishLocation()
    }

    override fun start() {
        gpsSource.start()
    }

    override fun stop() {
        gpsSource.stop()
        // Clear last location on stop, so as not to have potentially outdated data
        // from previous activation session.
        lastLocation = null
    }

    /**
     * Get the last known location.
     *
     * Implements basic throttling by providing a location that is not
     * older than 5 seconds. The location is cleared if older than that.
     */
    override fun lastLocation(): Event.Location? {
        if (lastLocation == null) return null
        // Clearing here also resets the baseline in onLocation, so the next sensor update is
        // always published.
        return if (DateTime().secondsSince(lastLocation!!.timeStamp) > 5.0) {
            logger.info { "currentLocation() lastLocation is older than 5 seconds. Dismiss." }
            lastLocation = null
            null
        } else {
            lastLocation?.let { toLocation(it) }
        }
    }

}
