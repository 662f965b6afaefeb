/*
 * Implements the controller's delegate so that each callback writes one info-level entry to the
 * "CiBo" logger. Each entry is the "Delegate:" prefix plus a singleton message object naming the
 * callback that fired.
 */
package app.mapping

import app.controller.CheckInData
import app.controller.CheckOutData
import app.controller.Controller
import app.controller.Error
import app.controller.Notification2
import app.controller.Ticket
import app.logging.LoggerFactory

internal object CiBoDelegate : Controller.Delegate {
    private val LOGGER = LoggerFactory.getLogger("CiBo")

    /**
     * Callback arguments such as errors, tickets and check-in data are never read or forwarded.
     * Only the fact that the callback fired is recorded.
     */
    override fun onCheckInFailed(error: Error) {
        LOGGER.info("Delegate:", CheckInFailedMessage)
    }

    override fun onDidLogin() {
        LOGGER.info("Delegate:", DidLoginMessage)
    }

    override fun onDisplayNotification(notification: Notification2) {
        LOGGER.info("Delegate:", DisplayNotificationMessage)
    }

    override fun onLoginFailed(error: Error) {
        LOGGER.info("Delegate:", LoginFailedMessage)
    }

    override fun onDidLogout() {
        LOGGER.info("Delegate:", DidLogoutMessage)
    }

    override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket) {
        LOGGER.info("Delegate:", DidCheckInMessage)
    }

    override fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData) {
        LOGGER.info("Delegate:", DidCheckOutMessage)
    }

    override fun onCheckOutFailed(error: Error) {
        LOGGER.info("Delegate:", CheckOutFailedMessage)
    }
}
