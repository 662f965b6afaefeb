/*
 * Creates the "Ktor" logger when HttpClientHolder first reads its lazy logger.
 */
package ticketing.http

import app.logging.Logger
import app.logging.LoggerFactory

object KtorLoggerSupplier : () -> Logger {
  override fun invoke(): Logger = LoggerFactory.getLogger("Ktor")
}
