/*
 * Keeps a reminder due 30 minutes after construction and rebuilds it on each found stop. update
 * returns the reminder's result whenever the interval check fires, unless the last route update
 * marked the user checked out. The stop from the latest start or found-stop event is kept, so a
 * check-out confirmed through evaluate names it.
 */
package app.velvadex

import app.checkin.CheckOutPayload
import app.controller.Notification2
import app.controller.NotificationType
import app.controller.Stop
import app.device.DateTime
import app.mapping.toStop
import app.alnebex.DateTimeIntervalCheck
import app.tracking.Event

class RemindCheckOutRule(now: DateTime) : CheckOutRule {
    private var checkOutStop: Stop? = null
    private var checkedOut: Boolean = false
    /**
     * Built from the constructor's time, so a reminder is due even if no stop is ever found.
     */
    private var reminder: DateTimeIntervalCheck = buildReminder(now)

    private fun buildReminder(now: DateTime): DateTimeIntervalCheck {
        return DateTimeIntervalCheck(
            dateTime = now.plusSeconds(30 * 60),
            interval = 10 * 60.0,
            result = CheckOutRule.Result(
                Notification2.create(NotificationType.RemindToCheckOut, false),
                CheckOutPayload.CheckOutType.AssistRemindToCheckOut,
            ),
        )
    }

    override fun evaluate(notificationCode: NotificationType, actionCode: Int): CheckOutRule.Result? {
        return if (notificationCode == NotificationType.RemindToCheckOut) {
            val checkOut = if (actionCode == Notification2.Action.createCheckOut().code) {
                Notification2.create(NotificationType.CheckOutStarted, true, checkOutStop)
            } else {
                null
            }
            // Every reminder answer yields a user-action result. Only the check-out action adds a
            // notification, and only the continue action sets isCancel, so any other code gives
            // neither.
            CheckOutRule.Result(
                notification = checkOut,
                checkOutType = CheckOutPayload.CheckOutType.AssistRemindToCheckOut,
                isCancel = actionCode == Notification2.Action.createContinue().code,
                isUserAction = true,
            )
        } else {
            null
        }
    }

    override fun update(now: DateTime, event: Event?): CheckOutRule.Result? {
        event?.let {
            when (it.action) {
                Event.Action.RouteUpdate -> {
                    // A route update without a value clears the flag and turns reminders back on.
                    checkedOut = it.routeInfo ?: false
                }
                Event.Action.Start -> {
                    checkOutStop = it.stopInfo?.firstOrNull()?.toStop()
                }
                Event.Action.StopFound -> {
                    checkOutStop = it.stopInfo?.firstOrNull()?.toStop()
                    // Rebuilding here moves the next reminder to 30 minutes after this stop.
                    reminder = buildReminder(now)
                }
                else -> {
                    // ignore
                }
            }
        }
        return if (!checkedOut) {
            if (reminder.shouldFire(now)) {
                reminder.result
            } else {
                null
            }
        } else {
            null
        }
    }
}
