package app.tracking

import app.device.DateTime
import kotlinx.serialization.Serializable

/**
 * A flat event model where the current state of most Tracking endpoints is added on top of it.
 */
data class Event(
    val datetime: DateTime? = null,
    val action: Action? = null,
    val eventId: String? = null,
    val location: Location2? = null,
    val altitude: Altitude? = null,
    val stopInfo: List<StopInfo>? = null,
    val routeInfo: Boolean? = null,
    val vehicleInfo: List<VehicleInfo>? = null,
    val accelerometer: Accelerometer? = null,
    val batteryInfo: BatteryInfo? = null,
    val beaconInfo: List<BeaconInfo>? = null,
    val notification: List<Unit>? = null,
) {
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
                        Event.Action.StatusDump -> {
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
