/*
 * Watches check-ins and found stops, and asks for a check-out when a stop is outside the
 * configured filter and not ignored by it. The last matching stop event is kept so the result can
 * name the last stop inside the area.
 */
package app.velvadex

import app.checkin.CheckOutPayload
import app.config.Configuration
import app.controller.Notification2
import app.controller.NotificationType
import app.device.DateTime
import app.tracking.Event

class StopAreaExitRule(private val areaOfValidity: Configuration.StopFilter) : CheckOutRule {
    private var lastStop: Event? = null

    override fun update(now: DateTime, event: Event?): CheckOutRule.Result? {
        when (event?.action) {
            Event.Action.CheckIn, Event.Action.StopFound -> {
                val stop = event.stopInfo?.firstOrNull() ?: return null
                if (areaOfValidity.matchesStop(stop)) {
                    lastStop = event
                } else if (areaOfValidity.isIgnored(stop).not()) {
                    return CheckOutRule.Result(
                        notification = Notification2.create(NotificationType.LeftValidTrafficNetwork, true),
                        checkOutType = CheckOutPayload.CheckOutType.BeOutLeftValidTrafficNetwork,
                        checkOutStop = lastStop?.stopInfo?.firstOrNull(),
                    )
                }
            }
            else -> {
                // ignore
            }
        }
        return null
    }
}
