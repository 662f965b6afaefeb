package app.tracking

import app.device.DateTime
import app.geo.Coordinate
import app.geo.Coordinate2d
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A flat event model where the current state of most Tracking endpoints is added on top of it.
 */
@Serializable
data class Event(
    val datetime: DateTime? = null,
    val action: Action? = null,
    val eventId: String? = null,
    val location: Location? = null,
    val altitude: Altitude? = null,
    val stopInfo: List<StopInfo>? = null,
    val routeInfo: Boolean? = null,
    val vehicleInfo: List<VehicleInfo>? = null,
    val accelerometer: Accelerometer? = null,
    val batteryInfo: BatteryInfo? = null,
    val beaconInfo: List<BeaconInfo>? = null,
    val notification: List<String>? = null,
) {
    /** A location fix; [source] tells where it came from ("gps", "beacon", "checkin", …). */
    @Serializable
    data class Location(
        val wgs84: Coordinate? = null,
        val accuracy: Int? = null,
        val altitudeDeltaAccuracy: Double? = null,
        val altitude: Int? = null,
        val speed: Double? = null,
        val source: String? = null,
        val isMockLocation: Boolean = false,
    )

    /** Barometric altitude: the pressure read and the height estimated from it, in meters. */
    @Serializable
    data class Altitude(val pressure: Double? = null, val estimatedHeight: Double? = null)

    /**
     * A stop area found near the user: [stopId] is the area's global id, [parentId] the id of the
     * stop it belongs to.
     */
    @Serializable
    data class StopInfo(
        val stopId: String? = null,
        val parentId: String? = null,
        val name: String? = null,
        val parentName: String? = null,
        val distance: Double? = null,
        val level: Int? = null,
        val omc: Int = 0,
        val nets: List<Net>? = null,
        val coordinate: Coordinate? = null,
        val isTransferStation: Boolean = false,
    ) {
        @Serializable
        data class Net(val name: String, val zones: List<Int>)
    }

    /** A vehicle seen over BLE; equal when line, direction and vehicle id are. */
    @Serializable
    data class VehicleInfo(val lineName: String?, val direction: String?, val vehicleId: String?) {
        var nextStop: String? = null
        var bytes: String? = null
        var connectible: Connectible? = null
        var timestamp: DateTime = DateTime()
    }

    @Serializable
    data class Accelerometer(val x: Double, val y: Double, val z: Double)

    @Serializable
    data class BatteryInfo(val level: Int)

    /** A beacon seen nearby, with the stop area and position the GIS data give for it. */
    @Serializable
    data class BeaconInfo(
        val uuid: String,
        val major: Int,
        val minor: Int,
        val globalId: String,
        val coord: Coordinate2d,
        val distance: Double? = null,
    ) {
        companion object {
            fun fromGisBeacon(beacon: app.beacons.Beacon, distance: Double) =
                BeaconInfo(beacon.uuid, beacon.major, beacon.minor, beacon.globalId, beacon.coord, distance)
        }
    }

    /** Writes an action as its name. */
    object ActionSerializer : KSerializer<Action> {
        override val descriptor = PrimitiveSerialDescriptor("app.tracking.Event.Action", PrimitiveKind.STRING)
        override fun serialize(encoder: Encoder, value: Action) = encoder.encodeString(value.name)
        override fun deserialize(decoder: Decoder): Action = Action.valueOf(decoder.decodeString())
    }

    @Serializable(with = ActionSerializer::class)
    enum class Action {
        None, Start, Resume, CheckIn, CheckOut,
        BatteryUpdate,
        LocationUpdate,
        LocationUnknown,

        AltitudeUpdate,
        StopFound,
        StopLost,
        StopUpdate,
        VehicleFound,
        VehicleLost,
        VehicleUpdate,
        BeaconUpdate,
        Accelerometer,
        RouteUpdate,
        StatusDump,
        Notification, Stop,
    }

    companion object {

        /**
         * Replays events as cumulative snapshots. The first event is yielded unchanged. Each later
         * event overwrites only the fields its action owns, so eventId, beaconInfo and
         * notification always keep the first event's values. An empty list throws on events[0],
         * but only once the lazy sequence is iterated.
         */
        fun createFilledSequence(events: List<Event>): Sequence<Event> {
            return sequence {
                var prevEvent = events[0]
                yield(prevEvent)

                events.drop(1).forEach { event ->
                    prevEvent = prevEvent.copy(datetime = event.datetime, action = event.action)

                    when (event.action) {
                        Event.Action.None,
                        Event.Action.Start,
                        Event.Action.Resume,
                        Event.Action.CheckIn,
                        Event.Action.CheckOut,
                        Event.Action.BeaconUpdate,
                        Event.Action.Notification,
                        Event.Action.StatusDump,
                        null -> {
                        }

                        // An event without a location keeps the previous one. The stop list is
                        // replaced outright, so a null stopInfo clears it.
                        Event.Action.Stop -> {
                            prevEvent = prevEvent.copy(
                                location = event.location ?: prevEvent.location,
                                stopInfo = event.stopInfo,
                            )
                        }

                        Event.Action.BatteryUpdate -> {
                            prevEvent = prevEvent.copy(batteryInfo = event.batteryInfo,)
                        }

                        // A null location here clears the carried location, just as
                        // LocationUnknown does.
                        Event.Action.LocationUpdate ->
                            prevEvent = prevEvent.copy(
                                location = event.location,
                            )

                        Event.Action.LocationUnknown ->
                            prevEvent = prevEvent.copy(
                                location = null,
                            )
                        Event.Action.AltitudeUpdate ->
                            prevEvent = prevEvent.copy(altitude = event.altitude)

                        // The whole stop list is replaced, not merged with the previous one.
                        Event.Action.StopFound,
                        Event.Action.StopLost,
                        Event.Action.StopUpdate -> {
                            prevEvent =
                                prevEvent.copy(stopInfo = event.stopInfo)
                        }

                        Event.Action.RouteUpdate ->
                            prevEvent = prevEvent.copy(routeInfo = event.routeInfo)

                        Event.Action.VehicleFound,
                        Event.Action.VehicleLost,
                        Event.Action.VehicleUpdate ->
                            prevEvent = prevEvent.copy(vehicleInfo = event.vehicleInfo)

                        Event.Action.Accelerometer ->
                            prevEvent = prevEvent.copy(accelerometer = event.accelerometer)
                    }
                    // This is yielded before clearing, so the StopLost snapshot itself still shows
                    // the lost stop.
                    yield(prevEvent)
                    // A lost stop is only reported once; later events no longer carry it
                    if (prevEvent.action == Event.Action.StopLost) prevEvent =
                        prevEvent.copy(stopInfo = null,)
                }
            }
        }
    }
}
