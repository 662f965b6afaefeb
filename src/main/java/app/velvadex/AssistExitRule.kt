package app.velvadex

import app.controller.Notification2
import app.controller.NotificationType
import app.checkin.CheckOutPayload.CheckOutType

class AssistExitRule : BaseExitRule() {
    /**
     * Same timing as the base rule, but sends a suggestion instead of a be-out notice.
     */
    override fun buildDefaultNotice(): CheckOutRule.Result =
        CheckOutRule.Result(
            Notification2.create(
                NotificationType.ExitVehicleNoTransitStationSuggestion, isForcedCheckOut = false
            ),
            CheckOutType.AssistExitVehicleNoTransitStation
        )

    override fun evaluate(notificationCode: NotificationType, actionCode: Int): CheckOutRule.Result? {
        if (notificationCode != NotificationType.ExitVehicleNoTransitStationSuggestion) return null
        // Any action gives a confirmation; only checkOut starts check-out and only continuePings
        // keeps tracking.
        return CheckOutRule.Result(
            if (actionCode == Notification2.UserAction.checkOut.code) {
                Notification2.create(NotificationType.CheckOutStarted, true)
            } else null,
            CheckOutType.AssistExitVehicleNoTransitStation,
            isCancel = actionCode == Notification2.UserAction.continueJourney.code,
            isUserAction = true
        )
    }
}
