package app.http

import app.checkin.ErrorResponse
import app.checkin.TicketDetailsRequest
import app.checkin.TicketDetailsResponse
import app.config.Configuration
import app.controller.Error
import app.controller.ErrorCode
import app.messages2.Messages
import app.result.wrapError
import app.serialization.json
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import java.io.IOException

class HttpClient(private val configuration: Configuration,
                 private val errorLogger: CheckInErrorLogger,
                 private var httpClient: app.http.HttpClient) {

    suspend fun getCiBoTicketDetails(request: TicketDetailsRequest?, authToken: String): Result<TicketDetailsResponse> = try {
        val response = httpClient.post("${configuration.baseUrl}/CiBo/CiCo/CiBoTicketDetails") {
            contentType(ContentType.Application.Json)
            bearerAuth(authToken)

            setBody(request)
        }.bodyAsText()
        // An error reply ends the call, unless it only reports an active check-in without
        // confirmation; anything that fails here falls through to reading the ticket details.
        runCatching {
            // Decoded as nullable, so a literal JSON null body gives no error and goes on to the
            // ticket-details decode.
            val errorResponse = json.decodeFromString<ErrorResponse?>(response)

            if (errorResponse?.error != null && errorResponse.error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code){
                val errorObject = errorResponse.error
                val errorCode = ErrorCode.fromCode(errorObject.messageID)
                val message = Messages.errorMessage(errorCode, null, errorObject.messageID)
                // This return leaves getCiBoTicketDetails itself, since runCatching is inline, so
                // the error result is not swallowed by runCatching.
                return Result.wrapError(Error(errorObject.messageID, message))
            }
        }
        // If the body fits neither shape, this decode throws SerializationException, which maps to
        // InvalidResponse below.
        Result.success(
            json.decodeFromString<TicketDetailsResponse>(response)
        )
    } catch (e: SocketTimeoutException) {
        errorLogger.e(e) { "Socket timeout in CiBoTicketDetails" }
        Result.wrapError(Error(ErrorCode.RequestTimeOut, null))
    } catch (e: ConnectTimeoutException) {
        errorLogger.e(e) { "Connect timeout in CiBoTicketDetails" }
        Result.wrapError(Error(ErrorCode.RequestTimeOut, null))
    } catch (e: HttpRequestTimeoutException) {
        errorLogger.e(e) { "Request timeout in CiBoTicketDetails" }
        Result.wrapError(Error(ErrorCode.RequestTimeOut, null))
    } catch (e: IOException) {
        errorLogger.e(e) { "IO error in CiBoTicketDetails" }
        Result.wrapError(Error(ErrorCode.NoInternetConnection, null))
    } catch (e: SerializationException) {
        errorLogger.e(e) { "JSON conversion error in CiBoTicketDetails" }
        Result.wrapError(Error(ErrorCode.InvalidResponse, null))
    } catch (e: ResponseException) {
        // A 401 maps to Unauthorized and any other status to RequestFailed; the numeric status and
        // message are kept as the cause.
        val statusCode = e.response.status
        val code = if (statusCode == HttpStatusCode.Unauthorized) {
            ErrorCode.Unauthorized
        } else {
            ErrorCode.RequestFailed
        }
        Result.wrapError(
            Error(
                code,
                null,
                Error(
                    statusCode.value,
                    e.message.orEmpty()
                )
            )
        )
    } catch (e: Throwable) {
        // A cause is attached only when the exception carries a message.
        errorLogger.e(e) { "Unknown error in CiBoTicketDetails" }
        Result.wrapError(
            Error(
                ErrorCode.RequestFailed,
                cause = e.message?.let {
                    Error(
                        ErrorCode.UnknownError.code,
                        it
                    )
                }
            )
        )
    }

}
