package ticketing.http

import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging

object LoggingPluginConfig {
  fun configureLogging(install: Logging.Config) {
    install.logger = KtorLogWriter()
    // ALL logs headers and bodies. The filter still skips requests flagged with disableLoggingKey.
    install.level = LogLevel.ALL
    install.filter(LoggingEnabledFilter)
  }
}
