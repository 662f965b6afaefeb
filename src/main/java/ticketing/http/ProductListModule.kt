/*
 * Fetches the product list and returns a Result that fails with a TicketingError when the decoded
 * response carries an error or the call throws. HTTP logging is turned off for this request, so
 * only the URL is logged, and that happens before the call.
 */
package ticketing.http

import app.device.DateTime
import app.payment3.ProductListResponse
import io.ktor.client.call.body
import io.ktor.client.request.get
import ticketing.error.TicketingError
import ticketing.error.failure
import ticketing.error.fromThrowable
import kotlin.coroutines.cancellation.CancellationException

object ProductListModule {
    suspend fun requestProductList(
        url: String
    ): Result<ProductListResponse> {
        val logger = HttpClientHolder.logger
        logger.log(RequestUrlSupplier(url))

        return runCatching {
            val requestService = HttpClientHolder.httpClient
            // Appends "?_" plus the current epoch seconds, so "p" at 1000 gives "p?_1000" and the
            // URL changes each second; url must not already have a query.
            requestService.get("$url?_${DateTime().epochSeconds}") {
                attributes.put(HttpClientHolder.disableLoggingKey, true)
            }.body<ProductListResponse>().let { response ->
                val error = response.error
                if (error == null) {
                    Result.success(response)
                } else {
                    Result.failure(TicketingError(error.messageId, error.message))
                }
            }
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            logger.e(throwable, EmptyStringSupplier)
            Result.failure(TicketingError.fromThrowable(throwable))
        }
    }
}
