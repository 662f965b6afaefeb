/*
 * Builds one shared Ktor HttpClient, reachable through both loggingPlugin and the client getter,
 * that logs all traffic through the app logger and decodes JSON with the app's shared
 * configuration.
 */
package app.ktor

import app.logging.Logger
import app.logging.LoggerFactory
import app.device.JsonProvider
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json
import io.ktor.http.HttpHeaders

val logger: Logger by lazy { LoggerFactory.getLogger("Ktor") }

/** The name the push client calls it by. */
val client: HttpClient get() = loggingPlugin

val loggingPlugin: HttpClient = HttpClient {
  // Responses with a non-2xx status throw an exception instead of being returned.
  expectSuccess = true

  install(Logging) {
    logger = LoggerAdapter()
    level = LogLevel.ALL
    // The Authorization header is masked in the log output, and the name is matched
    // case-insensitively.
    sanitizeHeader { header -> header.equals(HttpHeaders.Authorization, ignoreCase = true) }
  }

  install(ContentNegotiation) {
    json(JsonProvider.json)
  }
}

// Forwards Ktor's log output to the app logger
private class LoggerAdapter : io.ktor.client.plugins.logging.Logger {
  override fun log(message: String) {
    logger.debug { message }
  }
}
