/*
 * Asks for a check-out when a location update reports a mock location. Other actions, a missing
 * location and an unknown mock flag all yield null.
 */
package app.velvadex

import app.checkin.CheckOutPayload
import app.controller.Notification2
import app.controller.NotificationType
import app.device.DateTime
import app.tracking.Event

class MockLocationRule : CheckOutRule {
    override fun update(now: DateTime, event: Event?): CheckOutRule.Result? {
        val event = event ?: return null
        if (event.action != Event.Action.LocationUpdate) return null
        // A null flag counts as not mocked.
        return if (event.location?.isMockLocation == true) {
            CheckOutRule.Result(
                notification = Notification2.create(NotificationType.DetectedMockLocation, true),
                checkOutType = CheckOutPayload.CheckOutType.BeOutFakeGPS,
            )
        } else {
            null
        }
    }
}
