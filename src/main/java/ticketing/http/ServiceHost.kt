/*
 * Reads the server's clock from the Date header of a GET to ServiceHost/Info and returns it as a
 * DateTime in seconds.
 */
package ticketing.http

import app.device.DateTime
import io.ktor.client.request.get
import io.ktor.http.fromHttpToGmtDate
import ticketing.error.TicketingError
import ticketing.error.failure
import ticketing.error.fromThrowable
import kotlin.coroutines.cancellation.CancellationException

object ServiceHost {
    suspend fun serverDateTime(
        serverUrl: String
    ): Result<DateTime> = runCatching {
        val requestService = HttpClientHolder.httpClient
        // If the Date header is missing, !! throws and the call fails; a timestamp of 1500 ms
        // becomes 1.5 seconds.
        val url = UrlBuilder.buildUrl(serverUrl, "ServiceHost/Info")

        // Server time in seconds, taken from the response's Date header
        requestService.get(url)
            .headers["Date"]!!
            .let { rawDate ->
                Result.success(DateTime(rawDate.fromHttpToGmtDate().timestamp / 1000.0))
            }
    }.getOrElse { throwable ->
        if (throwable is CancellationException) throw throwable
        // Unlike the other modules, this path does not log the failure.
        Result.failure(TicketingError.fromThrowable(throwable))
    }
}
