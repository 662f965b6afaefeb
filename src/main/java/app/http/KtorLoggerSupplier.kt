/*
 * Asks LoggerFactory for a logger tagged "Ktor" each time it is invoked.
 */
package app.http

import app.logging.Logger
import app.logging.LoggerFactory

object KtorLoggerSupplier : () -> Logger {

    override fun invoke(): Logger {

        return LoggerFactory.getLogger(tag = "Ktor")
    }

}
