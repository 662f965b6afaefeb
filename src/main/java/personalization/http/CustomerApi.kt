/*
 * Sends customer account requests for marketing confirmation and account deactivation to the
 * ticket shop service, and turns every outcome into a Kotlin Result instead of throwing. Each
 * method builds its endpoint from the configured base URL, posts the request as JSON with the
 * caller's bearer token, and reads the whole body as text. The text is first checked for an error
 * object and then decoded into the typed response. Failures are mapped to LibError values
 * according to the exception type. Cancellation is the only exception that is rethrown, so
 * coroutine callers can still be cancelled.
 */
package personalization.http

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import personalization.api.ConfirmMarketingRequest
import personalization.api.ConfirmMarketingResponse
import personalization.api.DeactivateAccountRequest
import personalization.api.DeactivateAccountResponse
import personalization.api.LibError
import personalization2.Configuration
import personalization3.UrlBuilder
import personalization3.failureOf
import app.error.ErrorCode
import kotlin.coroutines.cancellation.CancellationException

internal object CustomerApi {
    /**
     * Posts the optional request to the ConfirmMarketing path, passing a null request to setBody
     * as it is. Returns success with the decoded response, or a failure with the LibError chosen
     * by whichever catch branch matched.
     */
    suspend fun confirmMarketing(
        configuration: Configuration,
        accessToken: String,
        request: ConfirmMarketingRequest?
    ): Result<ConfirmMarketingResponse> {
        try {
            val endpoint = UrlBuilder.joinUrl(configuration.url, "/TicketShop/Customer/ConfirmMarketing")
            val body = client.post {
                url(endpoint)
                bearerAuth(accessToken)
                contentType(ContentType.Application.Json)
                setBody(request)
            }.bodyAsText()
            // An error object in the body takes precedence over the regular response.
            runCatching {
                // Any failure while decoding the body as an error object is swallowed by
                // runCatching, so a body that is not an error object falls through to the typed
                // decode below.
                val error = json.decodeFromString<ErrorResponse?>(body)?.error
                if (error != null) {
                    // This return leaves confirmMarketing itself, not just the runCatching block,
                    // because runCatching is inline.
                    return Result.failureOf(LibError.create(error.messageId, error.message))
                }
            }
            // When the response type is Unit there is nothing to decode, so the body is ignored
            // and Unit is returned.
            val value: ConfirmMarketingResponse = if (ConfirmMarketingResponse::class == Unit::class) {
                Unit as ConfirmMarketingResponse
            } else {
                // A body that does not match the response shape throws SerializationException
                // here, which the catch below maps to the generic error.
                json.decodeFromString<ConfirmMarketingResponse>(body)
            }
            return Result.success(value)
        } catch (e: ClientRequestException) {
            logger.e(e) { "Client request failed" }
            return Result.failureOf(LibError.fromResponse(e.response.status))
        } catch (e: ServerResponseException) {
            logger.e(e) { "Server response failed" }
            return Result.failureOf(LibError.fromResponse(e.response.status))
        } catch (e: SocketTimeoutException) {
            logger.e(e) { "Socket timeout" }
            return Result.failureOf(LibError.fromCode(ErrorCode.RequestTimeOut.code))
        } catch (e: ConnectTimeoutException) {
            logger.e(e) { "Connect timeout" }
            return Result.failureOf(LibError.fromCode(ErrorCode.RequestTimeOut.code))
        } catch (e: HttpRequestTimeoutException) {
            logger.e(e) { "Request timeout" }
            return Result.failureOf(LibError.fromCode(ErrorCode.RequestTimeOut.code))
        } catch (e: IOException) {
            logger.e(e) { "I/O error" }
            return Result.failureOf(LibError.fromCode(ErrorCode.NoInternetConnection.code))
        } catch (e: SerializationException) {
            logger.e(e) { "Serialization error" }
            return Result.failureOf(LibError.generic())
        } catch (e: ResponseException) {
            logger.e(e) { "Response error" }
            return if (e.response.status == HttpStatusCode.Unauthorized) {
                Result.failureOf(LibError.fromCode(ErrorCode.Unauthorized.code))
            } else {
                Result.failureOf(LibError.generic())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.e(e) { "Unexpected error" }
            val message = e.message
            if (message != null) {
                return Result.failureOf(LibError.withMessage(ErrorCode.InternalError.code, message))
            }
            return Result.failureOf(LibError.generic())
        }
    }

    /**
     * Follows the same flow as confirmMarketing against the Deactivate path, so any change to the
     * error mapping has to be repeated in both methods to keep them consistent.
     */
    suspend fun deactivate(
        configuration: Configuration,
        accessToken: String,
        request: DeactivateAccountRequest?
    ): Result<DeactivateAccountResponse> {
        try {
            val endpoint = UrlBuilder.joinUrl(configuration.url, "/TicketShop/Customer/Deactivate")
            val body = client.post {
                url(endpoint)
                bearerAuth(accessToken)
                contentType(ContentType.Application.Json)
                setBody(request)
            }.bodyAsText()
            // An error object in the body takes precedence over the regular response.
            runCatching {
                val error = json.decodeFromString<ErrorResponse?>(body)?.error
                if (error != null) {
                    // Returns from deactivate with the server's messageId and message, skipping
                    // the typed decode.
                    return Result.failureOf(LibError.create(error.messageId, error.message))
                }
            }
            // For a Unit response type the body text is discarded once the error check has passed.
            val value: DeactivateAccountResponse = if (DeactivateAccountResponse::class == Unit::class) {
                Unit as DeactivateAccountResponse
            } else {
                json.decodeFromString<DeactivateAccountResponse>(body)
            }
            return Result.success(value)
        } catch (e: ClientRequestException) {
            logger.e(e) { "Client request failed" }
            return Result.failureOf(LibError.fromResponse(e.response.status))
        } catch (e: ServerResponseException) {
            logger.e(e) { "Server response failed" }
            return Result.failureOf(LibError.fromResponse(e.response.status))
        } catch (e: SocketTimeoutException) {
            logger.e(e) { "Socket timeout" }
            return Result.failureOf(LibError.fromCode(ErrorCode.RequestTimeOut.code))
        } catch (e: ConnectTimeoutException) {
            logger.e(e) { "Connect timeout" }
            return Result.failureOf(LibError.fromCode(ErrorCode.RequestTimeOut.code))
        } catch (e: HttpRequestTimeoutException) {
            logger.e(e) { "Request timeout" }
            return Result.failureOf(LibError.fromCode(ErrorCode.RequestTimeOut.code))
        } catch (e: IOException) {
            logger.e(e) { "I/O error" }
            return Result.failureOf(LibError.fromCode(ErrorCode.NoInternetConnection.code))
        } catch (e: SerializationException) {
            logger.e(e) { "Serialization error" }
            return Result.failureOf(LibError.generic())
        } catch (e: ResponseException) {
            logger.e(e) { "Response error" }
            return if (e.response.status == HttpStatusCode.Unauthorized) {
                Result.failureOf(LibError.fromCode(ErrorCode.Unauthorized.code))
            } else {
                Result.failureOf(LibError.generic())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.e(e) { "Unexpected error" }
            val message = e.message
            if (message != null) {
                return Result.failureOf(LibError.withMessage(ErrorCode.InternalError.code, message))
            }
            return Result.failureOf(LibError.generic())
        }
    }
}
