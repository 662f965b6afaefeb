/*
 * Posts a JSON payload to a GIS service through the shared client and turns the reply into a
 * Result. A decoded response with a non-null error becomes a TicketingError failure. Thrown
 * exceptions, including non-2xx statuses, are logged and mapped through fromThrowable.
 */
package ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import og.GisWFSRequest
import ticketing.error.TicketingError
import ticketing.error.failure
import ticketing.error.fromThrowable
import kotlin.coroutines.cancellation.CancellationException

object GisModule {
    suspend fun requestGisMapObjects(
        payload: String,
        gisServiceUrl: String
    ): Result<GisWFSRequest.Response> = runCatching {
        val requestService = HttpClientHolder.httpClient
        requestService.post(gisServiceUrl) {
            contentType(ContentType.Application.Json)
            setBody(payload)
        }.body<GisWFSRequest.Response>().let { response ->
            val error = response.error
            // runCatching wraps this inner Result and getOrElse unwraps it, so the caller gets a
            // single Result.
            if (error == null) {
                Result.success(response)
            } else {
                Result.failure(TicketingError(error.messageId, error.message))
            }
        }
    }.getOrElse { throwable ->
        if (throwable is CancellationException) throw throwable
        // Cancellation is rethrown just above, so coroutine cancellation still propagates instead
        // of becoming a failure.
        HttpClientHolder.logger.e(throwable, EmptyStringSupplier)
        Result.failure(TicketingError.fromThrowable(throwable))
    }
}
