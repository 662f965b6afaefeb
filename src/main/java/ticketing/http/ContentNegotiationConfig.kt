/*
 * Registers JSON serialization on the shared client, so each body<T>() call decodes responses with
 * JsonConfigs.capitalizedJson.
 */
package ticketing.http

import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig as KtorContentNegotiationConfig
import io.ktor.serialization.kotlinx.json.json
import ticketing.JsonConfigs

object ContentNegotiationConfig {
  fun configureContentNegotiation(install: KtorContentNegotiationConfig) {
    install.json(JsonConfigs.capitalizedJson)
  }
}
