/*
 * Fetches the list of federated activation authorities from baseUrl/GetAuthorities, sending the
 * session token as a bearer token, and returns a Result. Exceptions, including non-2xx statuses,
 * are logged and mapped to a TicketingError, while coroutine cancellation is rethrown.
 */
package ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import pg.FederatedActivationAuthority
import ticketing.error.TicketingError
import ticketing.error.failure
import ticketing.error.fromThrowable
import kotlin.coroutines.cancellation.CancellationException

object IdentityModule {
    suspend fun requestFederatedActivationAuthorities(
        baseUrl: String,
        sessionToken: String
    ): Result<List<FederatedActivationAuthority>> = runCatching {
        val requestService = HttpClientHolder.httpClient
        // The URL is built by plain concatenation, not UrlBuilder, so a base of "h/" gives
        // "h//GetAuthorities".
        val url = "$baseUrl/GetAuthorities"

        requestService.get(url) {
            // LoggingPluginConfig masks the Authorization header this adds in the HTTP logs.
            bearerAuth(sessionToken)
        }.body<List<FederatedActivationAuthority>>().let { response ->
            if (response is ApiResponse) {
                response.error?.let { error ->
                    return Result.failure(TicketingError(error.messageId, error.message))
                }
            }
            Result.success(response)
        }
    }.getOrElse { throwable ->
        if (throwable is CancellationException) throw throwable
        HttpClientHolder.logger.e(throwable, EmptyStringSupplier)
        Result.failure(TicketingError.fromThrowable(throwable))
    }
}
