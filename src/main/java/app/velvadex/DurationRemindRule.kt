package app.velvadex

import app.checkin.CheckOutPayload
import app.controller.Notification2
import app.controller.NotificationType
import app.device.DateTime
import app.alnebex.DateTimeCheck
import app.tracking.Event

/**
 * Durations are in minutes, counted from the last StopFound, Start or Resume.
 */
open class DurationRemindRule(
    private val durations: List<Int> = listOf(20, 25),
) : CheckOutRule {
    private var schedule: List<DateTimeCheck> = emptyList()

    /**
     * Continue empties the schedule. No reminder fires again until a StopFound, Start or Resume
     * rebuilds it.
     */
    override fun evaluate(notificationCode: NotificationType, actionCode: Int): CheckOutRule.Result? {
        if (notificationCode == NotificationType.RemindToCheckOut) {
            when (actionCode) {
                Notification2.Action.createContinue().code -> {
                    schedule = emptyList()
                    return CheckOutRule.Result.cancelled(CheckOutPayload.CheckOutType.AssistRemindToCheckOut, true)
                }
                Notification2.Action.createCheckOut().code -> return CheckOutRule.Result(
                    notification = Notification2.create(NotificationType.CheckOutStarted, true),
                    checkOutType = CheckOutPayload.CheckOutType.AssistRemindToCheckOut,
                    isUserAction = true,
                )
            }
        }
        return null
    }

    override fun update(now: DateTime, event: Event?): CheckOutRule.Result? {
        when (event?.action) {
            // These events restart the schedule from now and return nothing in the same call.
            Event.Action.StopFound, Event.Action.Start, Event.Action.Resume -> {
                schedule = buildSchedule(now)
                return null
            }
            else -> {
                // ignore
            }
        }
        // last() is the shortest duration, so nothing fires before it, 20 minutes by default.
        // Longer checks are tried first.
        if (schedule.isNotEmpty() && schedule.last().dateTime <= now) {
            schedule.forEachIndexed { index, check ->
                if (check.shouldFire(now)) {
                    val result = check.result
                    // the fired check and all shorter ones are marked as fired
                    for (i in index until schedule.size) {
                        schedule[i].hasFired = true
                    }
                    return result
                }
            }
        }
        return null
    }

    protected open fun buildSchedule(now: DateTime): List<DateTimeCheck> {
        // Empty durations give an empty schedule, so update never returns a result.
        if (durations.isEmpty()) {
            return emptyList()
        }
        // Sorts a local copy, longest first, so the constructor list keeps its order. The longest
        // duration checks out; the shorter ones remind.
        val durations = durations.sortedDescending()
        // Every notification gets the shortest duration as currentDuration. With the defaults,
        // that gives (20, max 25) and (20, max 20).
        val interval = durations.last()
        return durations.mapIndexed { index, duration ->
            DateTimeCheck(
                now.plusSeconds(duration * 60),
                CheckOutRule.Result(
                    Notification2.create(
                        if (index == 0) NotificationType.CheckOutStarted else NotificationType.RemindToCheckOut,
                        index == 0,
                        currentDuration = interval,
                        maxDuration = duration,
                    ),
                    CheckOutPayload.CheckOutType.AssistRemindToCheckOut
                ),
            )
        }
    }
}
