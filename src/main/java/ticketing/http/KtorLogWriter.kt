package ticketing.http

import app.logging.Logger

class KtorLogWriter : Logger {
  override fun log(message: String) {
    // Sends each Ktor log line to the shared "Ktor" logger.
    HttpClientHolder.logger.a(LogMessageSupplier(message))
  }
}
