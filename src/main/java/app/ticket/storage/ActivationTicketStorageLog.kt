/*
 * Holds a logger tagged TicketStorage, built by a provider object the first time the logger
 * property is read.
 */
package app.ticket.storage

import app.logging.Logger
import app.logging.LoggerFactory

object ActivationTicketStorageLog {
    private object ActivationTicketLoggerProvider : () -> Logger {
        override fun invoke(): Logger {
            return LoggerFactory.getLogger("TicketStorage")
        }
    }

    val logger by lazy(ActivationTicketLoggerProvider)

}
