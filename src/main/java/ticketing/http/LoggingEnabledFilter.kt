/*
 * A request is logged unless its disableLogging attribute is true; an absent or false attribute
 * passes.
 */
package ticketing.http

import io.ktor.client.request.HttpRequestBuilder

object LoggingEnabledFilter : (HttpRequestBuilder) -> Boolean {
  override fun invoke(request: HttpRequestBuilder): Boolean = request.attributes
    .getOrNull(HttpClientHolder.disableLoggingKey) != true
}
