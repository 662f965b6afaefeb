package app.velvadex

import app.device.DateTime
import app.controller.Notification2
import app.controller.NotificationType
import app.checkin.CheckOutPayload.CheckOutType
import app.tracking.Event

class StoppedUsingPublicTransportSuggestionRule : CheckOutRule {
    private val fallbackNotice = CheckOutRule.Result(
        Notification2.create(
            NotificationType.StoppedUsingPublicTransportSuggestion, isForcedCheckOut = false
        ),
        CheckOutType.AssistLeftStationOnFoot
    )
    /**
     * Used only for timing; its own notices are never returned.
     */
    private val stoppedTracker = StoppedUsingPublicTransportRule()

    override fun evaluate(notificationCode: NotificationType, actionCode: Int): CheckOutRule.Result? {
        if (notificationCode != NotificationType.StoppedUsingPublicTransportSuggestion) return null
        return CheckOutRule.Result(
            if (actionCode == Notification2.UserAction.checkOut.code) {
                Notification2.create(NotificationType.CheckOutStarted, true)
            } else null,
            CheckOutType.AssistLeftStationOnFoot,
            isCancel = actionCode == Notification2.UserAction.continueJourney.code,
            isUserAction = true
        )
    }

    override fun update(now: DateTime, event: Event?): CheckOutRule.Result? {
        // Any result from the tracker, warning or be-out, becomes the suggestion. The reset means
        // another StopLost is needed before the next one.
        stoppedTracker.update(now, event) ?: return null
        stoppedTracker.resetState()
        return fallbackNotice
    }
}
