package app.velvadex

import app.device.DateTime
import app.controller.Notification2
import app.controller.NotificationType
import app.checkin.CheckOutPayload.CheckOutType
import app.tracking.Event


/**
 * Base for rules that handle leaving a vehicle away from a transit station.
 * Tracks speed, vehicle updates and stop events to decide when to notify.
 */
open class BaseExitRule : CheckOutRule {
    private var deadline: DateTime? = null
    private var lastLocation: Event? = null
    private var stopEvent: Event? = null
    private var recentVehicles: List<Event.VehicleInfo> = emptyList()

    override fun evaluate(notificationCode: NotificationType, actionCode: Int): CheckOutRule.Result? =
        super.evaluate(notificationCode, actionCode)

    /** Builds the notice sent once the deadline has passed. */
    protected open fun buildDefaultNotice(): CheckOutRule.Result =
        CheckOutRule.Result(
            Notification2.create(
                NotificationType.ExitVehicleNoTransitStationBeOut, isForcedCheckOut = true
            ),
            CheckOutType.BeOutExitVehicleNoTransitStation
        )

    /** True when the speed is unknown or at least 10 km/h. */
    private fun mayBeMoving(speed: Double?): Boolean {
        if (speed == null) return true
        // Speed is treated as metres per second: 2.5 m/s is 9 km/h and counts as stopped.
        return speed * 3.6 >= 10.0
    }

    override fun update(now: DateTime, event: Event?): CheckOutRule.Result? {
        // Checked before the event so a passed deadline fires even with no event; cleared first so
        // the notice is sent once.
        deadline?.let { dl ->
            if (dl < now) {
                deadline = null
                return buildDefaultNotice()
            }
        }

        if (event == null) return null

        when (event.action) {
            Event.Action.LocationUpdate -> {
                lastLocation = event
                if (mayBeMoving(event.location?.speed))
                    deadline = null
            }

            Event.Action.StopFound -> {
                stopEvent = event
                deadline = null
            }

            Event.Action.StopLost -> stopEvent = event
            else -> {}
        }

        // Only vehicle updates can arm the deadline; other events just record state.
        if (event.action != Event.Action.VehicleUpdate) return null

        val vehicles = event.vehicleInfo
        if (!vehicles.isNullOrEmpty()) {
            deadline = null
            recentVehicles = vehicles
            return null
        }

        if (mayBeMoving(lastLocation?.location?.speed)) return null

        // Only vehicles last seen over 120 s ago count. The list is cleared either way, so it arms
        // at most once per remembered list.
        val staleVehicles = recentVehicles.filter {
            now.secondsSince(it.timestamp) > 120
        }
        recentVehicles = emptyList()
        if (staleVehicles.isEmpty()) return null

        val stop = stopEvent ?: return null
        // A stop lost over 60 s ago no longer counts.
        if (stop.action == Event.Action.StopLost &&
            now.secondsSince(stop.datetime ?: now) > 60
        ) return null

        // The first stop must exist and not be a transfer station; a null flag counts as not.
        stop.stopInfo?.firstOrNull()
            ?.takeIf { it.isTransferStation != true } ?: return null

        // Fires on the first update more than 30 s later unless a moving location, a vehicle or
        // StopFound clears it.
        deadline = now.plusSeconds(30)
        return null
    }
}
