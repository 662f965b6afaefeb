/*
 * Appends one fixed header with the value "2.0" to every request the shared client sends.
 */
package ticketing.http

import io.ktor.client.plugins.DefaultRequest

object DefaultHeadersConfig {
  fun configureDefaultHeaders(install: DefaultRequest.DefaultRequestBuilder) {
    install.headers.append("x-belteria-api", "2.0")
  }
}
