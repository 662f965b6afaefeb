/*
 * Sets up Ktor's logging plugin to send every log line, at full detail, to the given HttpClient's
 * logger, wrapping each line in a supplier.
 */
package app.http

import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.LoggingConfig
import io.ktor.http.HttpHeaders

class PluginInstaller(private val client: HttpClient) : (LoggingConfig) -> Unit {

    override fun invoke(install: LoggingConfig) {
        install.logger = MessageLogger(client = client)
        install.level = LogLevel.ALL
        // Masks Authorization header values in the logs; the name match ignores case, so
        // "authorization" is masked too.
        install.sanitizeHeader { header -> header.equals(HttpHeaders.Authorization, ignoreCase = true) }
    }


    private class MessageProvider(private val message: String) : () -> Any {

        override fun invoke(): Any {

            return message
        }
    }

    // Forwards Ktor's log lines to the client's own logger
    private class MessageLogger(private val client: HttpClient) : Logger {

        override fun log(message: String) {

            client.logger.log(message = MessageProvider(message = message))
        }

    }
}
