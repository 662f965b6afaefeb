/*
 * Forwards each line from Ktor's Logging plugin to the app's "Ktor" logger.
 */
package ticketing.http

import io.ktor.client.plugins.logging.Logger

class KtorLogWriter : Logger {
  override fun log(message: String) {
    HttpClientHolder.logger.log(LogMessageSupplier(message))
  }
}
