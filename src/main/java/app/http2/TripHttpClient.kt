/*
 * Fetches trip journeys and realtime updates through the shared HTTP client and returns them as
 * Result values instead of throwing. tripRequest layers its input in a fixed order: built-in
 * defaults first, then the stored EFA settings when present, then the caller's DSL block, so each
 * later layer overrides the earlier one before the request becomes a GET query string built with
 * efa. updateRealtimeForTrip instead posts a journey as JSON to a URL built from efa. Both methods
 * turn failures into NavigationError values in the same way, and let coroutine cancellation
 * through.
 */
package app.http2

import app.navigation.NavigationError
import app.navigation.failure
import app.settings.Settings.EFASettings
import efa.http.response.TripRequestResponse
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.contentType
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.SerializationException
import model.Efa
import model.Journey
import model.buildRequest
import xml.request.TripRequest2

/** Manages the transport HTTP requests to obtain the trip information
 *  @property efa the stored efa in the application
 */
class TripHttpClient(private val efa: Efa, private val settings: EFASettings?) {
    /**
     * Method that will request the connections information using the given request.
     *
     * @param block DSL request block
     * @return the found journeys or a failure
     */
    suspend fun tripRequest(
        block: TripRequest2.() -> Unit,
    ): Result<List<Journey>> {
        // Defaults come first so that both the stored settings and the caller's block can override
        // any of them.
        val request = TripRequest2().apply {
            noAlt = true
            calcOneDirection = true
            coordOutputZ = true
            coordOutputNiveau = true
            useElevationData = true
            bikeTakeAlong = false
            allInterchangesAsLegs = true
            interval = 20
        }
        /** Set the stored values */
        if (settings != null) {
            // When settings is null this step is skipped, so only the defaults and the block shape
            // the request.
            configure(request, settings)
        }
        /** Set extra params */
        request.run(block)
        // The query string is built only after the block has run, so the caller's values win over
        // the settings.
        val payload = request.toQueryString(efa)

        return try {
            // The shared client sets expectSuccess, so a non-2xx response throws here and is
            // handled by the catch below.
            val response = client.get(payload)

            Result.success(response.body<TripRequestResponse>().journeys)
        } catch (e: Throwable) {
            // A when takes its first matching branch, so the timeout branch must stay ahead of the
            // broader IOException branch. Cancellation is rethrown so that coroutine cancellation
            // still propagates.
            val error = when (e) {
                is HttpRequestTimeoutException -> NavigationError.INTERNET_ERROR.withTag(e.message)
                is CancellationException -> throw e
                is IOException -> NavigationError.NO_INTERNET_ERROR.withTag(e.message)
                is SerializationException -> NavigationError.SERIALIZATION_ERROR.withTag(e.message)
                is ClientRequestException -> when (e.response.status) {
                    // An unauthorized response maps to a plain AUTHORIZATION_ERROR with no tag,
                    // while any other client error becomes TRIP_ERROR.
                    HttpStatusCode.Unauthorized -> NavigationError.AUTHORIZATION_ERROR
                    else -> NavigationError.TRIP_ERROR.withTag(e.message)
                }
                else -> NavigationError.TRIP_ERROR.withTag(e.message)
            }
            // Apart from cancellation, every error reaches the caller as a failed Result.
            Result.failure(error)
        }
    }

    suspend fun updateRealtimeForTrip(
        journey: Journey?,
    ): Result<Journey> {
        return try {
            // The URL is built inside the try, so an error while building it is also mapped to a
            // failure.
            val payload = URLBuilder.buildRequest(efa = efa, requestName = "RJSON_GETRTFORTRIP_REQUEST").buildString()

            val response = client.post(payload) {
                // The journey is serialized to JSON by the ContentNegotiation plugin on the shared
                // client.
                setBody(journey)
                contentType(ContentType.Application.Json)
            }

            Result.success(response.body<Journey>())
        } catch (e: Throwable) {
            val error = when (e) {
                is HttpRequestTimeoutException -> NavigationError.INTERNET_ERROR.withTag(e.message)
                is CancellationException -> throw e
                is IOException -> NavigationError.NO_INTERNET_ERROR.withTag(e.message)
                is SerializationException -> NavigationError.SERIALIZATION_ERROR.withTag(e.message)
                is ClientRequestException -> when (e.response.status) {
                    HttpStatusCode.Unauthorized -> NavigationError.AUTHORIZATION_ERROR
                    else -> NavigationError.TRIP_ERROR.withTag(e.message)
                }
                else -> NavigationError.TRIP_ERROR.withTag(e.message)
            }
            Result.failure(error)
        }
    }
}
