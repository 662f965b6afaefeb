/*
 * Logs all request and response details through KtorLogWriter, skips requests the filter rejects,
 * and masks Authorization header values in any letter case.
 */
package ticketing.http

import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.LoggingConfig
import io.ktor.http.HttpHeaders

object LoggingPluginConfig {
  fun configureLogging(install: LoggingConfig) {
    install.logger = KtorLogWriter()
    install.level = LogLevel.ALL
    install.filter(LoggingEnabledFilter)
    install.sanitizeHeader { header -> header.equals(HttpHeaders.Authorization, ignoreCase = true) }
  }
}
