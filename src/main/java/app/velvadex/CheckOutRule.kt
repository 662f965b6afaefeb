/*
 * Defines the contract the check-out rules implement: update reacts to time and tracking events,
 * and evaluate reacts to the user's answer to a notification. Both return a Result, or null when
 * nothing should happen.
 */
package app.velvadex

import app.checkin.CheckOutPayload
import app.controller.Notification2
import app.controller.NotificationType
import app.device.DateTime
import app.tracking.Event

interface CheckOutRule {
    data class Result(
        val notification: Notification2?,
        val checkOutType: CheckOutPayload.CheckOutType,
        val checkOutStop: Event.StopInfo? = null,
        val checkOutDateTime: DateTime? = null,
        val isCancel: Boolean = false,
        val isUserAction: Boolean = false,
    ) {
        companion object Factory {
            /**
             * Builds a cancel result with no notification and passes the user-action flag through.
             */
            fun cancelled(checkOutType: CheckOutPayload.CheckOutType, userAction: Boolean): Result = Result(
                notification = null,
                checkOutType = checkOutType,
                isCancel = true,
                isUserAction = userAction,
            )
        }
    }

    /**
     * The event may be null. The rules here then return null, except the reminder rules, which
     * still check their timers.
     */
    fun update(now: DateTime, event: Event?): Result?
    fun evaluate(notificationCode: NotificationType, actionCode: Int): Result? = null

    // The names the trip notifier calls update and evaluate under.
    fun evaluate(now: DateTime, event: Event?): Result? = update(now, event)
    /**
     * Forwards to the two-argument evaluate, so overriding that one also changes this.
     */
    fun evaluateType(notificationCode: NotificationType, actionCode: Int): Result? = evaluate(notificationCode, actionCode)
}

/** The names the rules implement and return. */
typealias Rule = CheckOutRule
typealias RuleResult = CheckOutRule.Result
