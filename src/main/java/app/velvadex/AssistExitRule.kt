/*
 * Makes the exit-vehicle rule suggest instead of force. When the inherited deadline passes, update
 * returns a non-forced suggestion notice, and evaluate answers the user's reply to that
 * suggestion.
 */
package app.velvadex

import app.controller.CheckOutNotice
import app.controller.Notification2
import app.controller.NotificationType
import app.checkin.CheckOutPayload.CheckOutType

class AssistExitRule : BaseExitRule() {
    override fun buildDefaultNotice(): RuleResult =
        RuleResult(
            CheckOutNotice.create(
                NotificationType.ExitVehicleNoTransitStationSuggestion, isForcedCheckOut = false
            ),
            CheckOutType.AssistExitVehicleNoTransitStation
        )

    override fun evaluate(notificationCode: NotificationType, actionCode: Int): RuleResult? {
        if (notificationCode != NotificationType.ExitVehicleNoTransitStationSuggestion) return null
        // Check-out carries a forced check-out-started notice. Continue-journey marks the result
        // cancelled. Any other action gives a user-action result with no notice.
        return RuleResult(
            if (actionCode == Notification2.UserAction.checkOut.code) {
                CheckOutNotice.create(NotificationType.CheckOutStarted, true)
            } else null,
            CheckOutType.AssistExitVehicleNoTransitStation,
            isCancel = actionCode == Notification2.UserAction.continueJourney.code,
            isUserAction = true
        )
    }
}
