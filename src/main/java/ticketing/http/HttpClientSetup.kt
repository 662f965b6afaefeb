/*
 * Configures the client that HttpClientHolder builds, installing logging, JSON content negotiation
 * and default headers for every request.
 */
package ticketing.http

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.Logging

object HttpClientSetup {
  fun configureClient(client: HttpClientConfig<*>) {
    // Non-2xx responses throw, so the modules' getOrElse branches handle HTTP errors.
    client.expectSuccess = true
    client.install(Logging, LoggingPluginConfig::configureLogging)
    client.install(ContentNegotiation, ContentNegotiationConfig::configureContentNegotiation)
    client.install(DefaultRequest, DefaultHeadersConfig::configureDefaultHeaders)
  }
}
