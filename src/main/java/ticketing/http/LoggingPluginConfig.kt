package ticketing.http

import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.LoggingConfig

object LoggingPluginConfig {
  fun configureLogging(install: LoggingConfig) {
    install.logger = KtorLogWriter()
    // ALL logs headers and bodies. The filter still skips requests flagged with disableLoggingKey.
    install.level = LogLevel.ALL
    install.filter(LoggingEnabledFilter)
  }
}
