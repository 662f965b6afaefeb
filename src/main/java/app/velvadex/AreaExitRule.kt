/*
 * Asks for a check-out when a location update or found stop puts the user outside the configured
 * area. update takes one coordinate and accuracy from the event and passes both to the stop
 * filter. It keeps no state, so each event is judged on its own.
 */
package app.velvadex

import app.checkin.CheckOutPayload
import app.config.Configuration
import app.controller.Notification2
import app.controller.NotificationType
import app.device.DateTime
import app.geo.Coordinate
import app.tracking.Event

class AreaExitRule(private val areaOfValidity: Configuration.StopFilter) : CheckOutRule {
    override fun update(now: DateTime, event: Event?): CheckOutRule.Result? {
        event ?: return null
        val pos: Coordinate
        val accuracy: Int
        when (event.action) {
            Event.Action.LocationUpdate -> {
                val location = event.location ?: return null
                pos = location.wgs84 ?: return null
                // A missing accuracy is passed as 0, the same value used for every stop position
                // below.
                accuracy = location.accuracy ?: 0
            }
            Event.Action.StopFound -> {
                // Only the first stop is checked; an absent or empty list, or a stop without a
                // coordinate, yields no result.
                val stop = event.stopInfo?.firstOrNull() ?: return null
                val coordinate = stop.coordinate ?: return null
                pos = Coordinate(coordinate.lat, coordinate.lon)
                accuracy = 0
            }
            else -> return null
        }
        return if (areaOfValidity.isInArea(pos, accuracy)) {
            null
        } else {
            CheckOutRule.Result(
                notification = Notification2.create(NotificationType.LeftValidTrafficNetwork, true),
                checkOutType = CheckOutPayload.CheckOutType.BeOutLeftValidTrafficNetwork,
            )
        }
    }
}
