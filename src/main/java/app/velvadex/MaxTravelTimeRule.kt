package app.velvadex

import app.device.DateTime
import app.controller.Notification2
import app.controller.NotificationType
import app.checkin.CheckOutPayload.CheckOutType
import app.alnebex.DateTimeCheck
import app.tracking.Event


/**
 * Travel deadline rule: fires a "max travel time exceeded" notice at the validTo deadline,
 * and warnings (last-warning, warning) before that. A Resume re-arms all checks.
 */
class MaxTravelTimeRule(
    validFrom: DateTime,
    validTo: DateTime,
    maxTravelTimeWarnings: List<Int> = listOf(10, 20, 30),
) : CheckOutRule {
    private val travelWindows: List<DateTimeCheck>

    init {
        // Truncated to whole minutes: 95 min 30 s gives 95.
        val totalMinutes = (validTo.secondsSince(validFrom) / 60).toInt()
        // Deadline first, then warnings nearest to it, so the loop in update picks the most
        // advanced due check.
        val windows = ArrayList<DateTimeCheck>(maxTravelTimeWarnings.size + 1)
        windows.add(
            DateTimeCheck(
                validTo,
                CheckOutRule.Result(
                    Notification2.create(
                        NotificationType.MaxTravelTimeExceeded, isForcedCheckOut = true,
                        maxDuration = totalMinutes
                    ),
                    CheckOutType.BeOutMaxTravelTime
                )
            )
        )
        // The smallest delta is the last warning. With 90 total minutes and the defaults, elapsed
        // minutes are 80, 70 and 60.
        val warnings = maxTravelTimeWarnings.sorted().mapIndexed { index, delta ->
            val fireTime = validTo.minusSeconds(delta * 60)
            val notifType = if (index == 0) NotificationType.MaxTravelTimeExceededLastWarning
                else NotificationType.MaxTravelTimeExceededWarning
            DateTimeCheck(
                fireTime,
                CheckOutRule.Result(
                    Notification2.create(
                        notifType, isForcedCheckOut = false,
                        maxDuration = totalMinutes, currentDuration = totalMinutes - delta
                    ),
                    CheckOutType.BeOutMaxTravelTime
                )
            )
        }
        windows.addAll(warnings)
        travelWindows = windows
    }

    override fun evaluate(notificationCode: NotificationType, actionCode: Int): CheckOutRule.Result? {
        if (notificationCode != NotificationType.MaxTravelTimeExceeded &&
            notificationCode != NotificationType.MaxTravelTimeExceededWarning &&
            notificationCode != NotificationType.MaxTravelTimeExceededLastWarning
        ) return null
        // Only checkOut is answered; continuePings and other actions give null.
        if (actionCode != Notification2.UserAction.checkOut.code) return null
        return CheckOutRule.Result(
            Notification2.create(NotificationType.CheckOutStarted, true),
            CheckOutType.BeOutMaxTravelTime, isUserAction = true
        )
    }

    override fun update(now: DateTime, event: Event?): CheckOutRule.Result? {
        // last() is the earliest warning, or the deadline when there are none. Before it nothing
        // happens, Resume included.
        if (now < travelWindows.last().dateTime) return null
        // Resume re-arms every check and returns nothing on that update.
        if (event?.action == Event.Action.Resume) {
            travelWindows.forEach { it.hasFired = false }
            return null
        }
        for (i in travelWindows.indices) {
            if (!travelWindows[i].shouldFire(now)) continue
            val result = travelWindows[i].result
            // Checks after the chosen one fire earlier, so marking them stops older warnings
            // arriving after a newer one.
            for (j in i until travelWindows.size) {
                travelWindows[j].hasFired = true
            }
            return result
        }
        return null
    }
}
