package app.velvadex

import app.device.DateTime
import app.controller.Notification2
import app.controller.NotificationType
import app.checkin.CheckOutPayload.CheckOutType
import app.alnebex.DateTimeCheck
import app.tracking.Event


/**
 * Durations are in minutes; each one becomes a check at that many minutes after the stop starts.
 */
open class MaxStopStayRule(
    private val durations: List<Int> = listOf(30, 40, 50, 60)
) : CheckOutRule {
    private var stayWindows: List<DateTimeCheck> = emptyList()

    override fun evaluate(notificationCode: NotificationType, actionCode: Int): CheckOutRule.Result? {
        if (notificationCode != NotificationType.MaxStopStayDurationExceeded &&
            notificationCode != NotificationType.MaxStopStayDurationExceededWarning &&
            notificationCode != NotificationType.MaxStopStayDurationExceededLastWarning
        ) return null

        if (actionCode == Notification2.UserAction.continueJourney.code) {
            return CheckOutRule.Result.cancelled(CheckOutType.BeOutMaxStopStayPeriod, true)
        }
        if (actionCode != Notification2.UserAction.checkOut.code) return null
        return CheckOutRule.Result(
            Notification2.create(NotificationType.CheckOutStarted, true),
            CheckOutType.BeOutMaxStopStayPeriod, isUserAction = true
        )
    }

    override fun update(now: DateTime, event: Event?): CheckOutRule.Result? {
        when (event?.action) {
            // Start, Resume and StopFound restart every window from now; StopLost disarms them.
            Event.Action.StopFound, Event.Action.Start, Event.Action.Resume -> {
                stayWindows = buildStayWindows(now)
                return null
            }
            Event.Action.StopLost -> {
                stayWindows = emptyList()
                return null
            }
            else -> {}
        }

        // last() is the shortest duration, so nothing fires before it, 30 minutes by default.
        if (stayWindows.isEmpty() || stayWindows.last().dateTime > now) return null

        // Longest first, so the most advanced due check wins. It and all shorter ones are marked
        // fired: at 45 minutes with the defaults the 40 warning is sent and 30 is never sent.
        for (i in stayWindows.indices) {
            if (!stayWindows[i].shouldFire(now)) continue
            val result = stayWindows[i].result
            for (j in i until stayWindows.size) {
                stayWindows[j].hasFired = true
            }
            return result
        }

        return null
    }

    /** Builds the checks, longest duration first: the first one is the exceeded notice, the rest are warnings. */
    protected open fun buildStayWindows(now: DateTime): List<DateTimeCheck> {
        // With no durations update always returns null.
        if (durations.isEmpty()) return emptyList()

        val sortedDurations = durations.sortedDescending()
        val totalExpiry = sortedDurations.first()
        val windows = ArrayList<DateTimeCheck>(sortedDurations.size)

        for (index in sortedDurations.indices) {
            val elapsed = sortedDurations[index]
            val firesAt = now.plusSeconds(elapsed * 60)

            // Defaults: 60 sends the exceeded notice, 50 the last warning, 40 and 30 plain
            // warnings.
            val notifType = when (index) {
                0 -> NotificationType.MaxStopStayDurationExceeded
                1 -> NotificationType.MaxStopStayDurationExceededLastWarning
                else -> NotificationType.MaxStopStayDurationExceededWarning
            }

            windows.add(
                DateTimeCheck(
                    firesAt,
                    CheckOutRule.Result(
                        Notification2.create(notifType, isForcedCheckOut = index == 0,
                            maxDuration = totalExpiry, currentDuration = elapsed),
                        CheckOutType.BeOutMaxStopStayPeriod
                    )
                )
            )
        }
        return windows
    }
}
