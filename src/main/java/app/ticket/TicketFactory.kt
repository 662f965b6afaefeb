package app.ticket

import app.device.Environment
import app.logging.LogFileRotator

object TicketFactory {

    /**
     * Creates a fresh rotator for each call, under the ticketing name.
     */
    fun createTicketing(context: Environment): LogFileRotator {
        return LogFileRotator("BELTERIA_TICKETING", context)
    }
}
