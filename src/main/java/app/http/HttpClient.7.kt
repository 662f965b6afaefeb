package app.http

import app.device.getJson
import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import app.controller.Error
import app.controller.ErrorCode
import app.config.Configuration
import app.checkin.ErrorResponse
import app.checkin.MyTicketsResponse
import app.checkin.Payload
import app.messages2.Messages
import app.mapping.failure
import java.io.IOException
import kotlin.reflect.KClass

class HttpClient(
    private val config: Configuration,
    private var engine: app.http.HttpClient,
    private val logger: ErrorLogger
) {

    suspend fun getMyTickets(
        payload: Payload?,
        token: String
    ): Result<MyTicketsResponse> {
        try {
            val response: HttpResponse = engine.get(
                "${config.getBaseUrl()}/CiBo/CiCo/MyTickets"
            ) {
                contentType(ContentType.Application.Json)
                bearerAuth(token)
                setBody(payload)
            }
            val responseType: KClass<*> = MyTicketsResponse::class
            when (responseType) {
                String::class, Boolean::class ->
                    return Result.success(response.body<MyTicketsResponse>())
            }
            // The body is read once as text so it can be tried first as an error payload and then
            // as tickets.
            val rawBody = response.bodyAsText()
            // A body that parses as an error payload is reported as a failure, except for an
            // active check-in that still waits for confirmation.
            runCatching {
                // If the body is not an error payload, this decode throws and runCatching swallows
                // it, so the body is then decoded as tickets below. If that also fails, the result
                // is InvalidResponse.
                val error = getJson().decodeFromString<ErrorResponse?>(rawBody)?.error
                if (error != null && error.subject != ErrorCode
                        .ActiveCheckInWithoutConfirmation
                        .code
                ) {
                    val errorCode = ErrorCode.Companion.fromCode(error.subject)
                    // This return leaves getMyTickets, not just the lambda, because runCatching is
                    // inline.
                    return Result.failure(
                        Error(
                            code = error.subject,
                            message = Messages.errorMessage(
                                errorCode,
                                null,
                                tag = error.subject
                            )
                        )
                    )
                }
            }
            return Result.success(
                getJson().decodeFromString<MyTicketsResponse>(rawBody)
            )
        } catch (e: SocketTimeoutException) {
            // The three timeout catches must stay before the IOException catch, since Ktor's
            // timeout exceptions are IOException subtypes. Placed after it, they would report
            // NoInternetConnection instead of RequestTimeOut.
            logger.e(e) { SocketTimeoutMessage }
            return Result.failure(Error(code = ErrorCode.RequestTimeOut, message = null))
        } catch (e: ConnectTimeoutException) {
            logger.e(e) { ConnectTimeoutMessage }
            return Result.failure(Error(code = ErrorCode.RequestTimeOut, message = null))
        } catch (e: HttpRequestTimeoutException) {
            logger.e(e) { HttpRequestTimeoutMessage }
            return Result.failure(Error(code = ErrorCode.RequestTimeOut, message = null))
        } catch (e: IOException) {
            logger.e(e) { IoExceptionMessage }
            return Result.failure(Error(code = ErrorCode.NoInternetConnection, message = null))
        } catch (e: SerializationException) {
            logger.e(e) { DeserializationFailureMessage }
            return Result.failure(Error(code = ErrorCode.InvalidResponse, message = null))
        } catch (e: ResponseException) {
            // Only a 401 maps to Unauthorized, and any other status gives RequestFailed. The
            // numeric status and the exception message are kept in the cause. This branch logs
            // nothing.
            val statusCode: HttpStatusCode = e.response.status
            return Result.failure(
                Error(
                    code = if (statusCode == HttpStatusCode
                            .Companion
                            .Unauthorized
                    )
                        ErrorCode
                            .Unauthorized
                    else
                        ErrorCode
                            .RequestFailed,
                    message = null,
                    cause = Error(
                        code = statusCode.value,
                        message = e.message ?: ""
                    )
                )
            )
        } catch (e: Throwable) {
            // This catches anything not matched above. A cause is attached only when the exception
            // has a message, so it is null otherwise.
            logger.e(e) { OtherExceptionMessage }
            return Result.failure(
                Error(
                    code = ErrorCode.RequestFailed,
                    cause = e.message?.let {
                        Error(
                            code = ErrorCode
                                .UnknownError
                                .code,
                            message = it
                        )
                    }
                )
            )
        }
    }

    companion object {
        private const val SocketTimeoutMessage = "Socket-Timeout while requesting remote"
        private const val ConnectTimeoutMessage = "Connection-Timeout while requesting remote"
        private const val HttpRequestTimeoutMessage =
            "HttpRequestTimeoutException while requesting remote"
        private const val IoExceptionMessage = "IO-Exception while requesting remote"
        private const val DeserializationFailureMessage = "Deserialization failed while requesting remote"
        private const val OtherExceptionMessage = "Other exception while requesting remote"
    }
}
