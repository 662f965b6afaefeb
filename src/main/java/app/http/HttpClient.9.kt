package app.http

import app.checkin.ErrorResponse
import app.checkin.TicketDetailsRequest
import app.checkin.TicketDetailsResponse
import app.config.Configuration
import app.controller.Error
import app.controller.ErrorCode
import app.device.json
import app.messages2.Messages
import app.result.errorResult
import io.ktor.client.call.body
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
import app.http.HttpClient as KtorHttpClient

class HttpClient(
    private val config: Configuration,
    private var engine: KtorHttpClient,
) {
    
    suspend fun getTicketDetails(
        request: TicketDetailsRequest?,
        token: String,
    ): Result<TicketDetailsResponse> {
        return try {
            val response = engine.post(config.baseUrl + "/CiBo/CiCo/TicketDetails") {
                contentType(ContentType.Application.Json)
                bearerAuth(token)
                setBody(request)
            }
            
            // Plain values are read directly; anything else is decoded from the JSON text.
            if (TicketDetailsResponse::class == String::class || TicketDetailsResponse::class == Boolean::class) {
                Result.success(response.body<TicketDetailsResponse>())
            } else {
                val text = response.bodyAsText()
                
                // A successful response may still carry an error; every code except
                // ActiveCheckInWithoutConfirmation is reported as a failure.
                runCatching {
                    // Any decode failure here is swallowed by runCatching, so the body falls
                    // through to the full TicketDetailsResponse decode below. The return inside
                    // exits getTicketDetails itself, because runCatching is inline.
                    val errorResponse = json.decodeFromString<ErrorResponse?>(text)
                    val error = errorResponse?.error
                    if (error != null && error.code != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                        val errorCode = ErrorCode.fromCode(error.code)
                        val description = Messages.message(errorCode, null, error.code)
                        return Result.errorResult(Error(error.code, description))
                    }
                }
                
                // If this decode fails, the SerializationException is caught below and reported as
                // InvalidResponse.
                Result.success(json.decodeFromString<TicketDetailsResponse>(text))
            }
        } catch (exception: SocketTimeoutException) {
            logger.error(exception) { "Socket timeout" }
            Result.errorResult(Error(ErrorCode.RequestTimeOut, null))
        } catch (exception: ConnectTimeoutException) {
            logger.error(exception) { "Connect timeout" }
            Result.errorResult(Error(ErrorCode.RequestTimeOut, null))
        } catch (exception: HttpRequestTimeoutException) {
            logger.error(exception) { "Request timeout" }
            Result.errorResult(Error(ErrorCode.RequestTimeOut, null))
        } catch (exception: IOException) {
            logger.error(exception) { "I/O error" }
            Result.errorResult(Error(ErrorCode.NoInternetConnection, null))
        } catch (exception: SerializationException) {
            logger.error(exception) { "Invalid response" }
            Result.errorResult(Error(ErrorCode.InvalidResponse, null))
        } catch (exception: ResponseException) {
            // The raw HTTP status and message are kept as the inner error.
            val errorToWrap = Error(
                exception.response.status.value,
                exception.message.orEmpty(),
            )
            
            // Only 401 gets its own code. Every other status becomes RequestFailed.
            val errorCode = when (exception.response.status) {
                HttpStatusCode.Unauthorized -> ErrorCode.Unauthorized
                else -> ErrorCode.RequestFailed
            }
            
            Result.errorResult(Error(errorCode, null, errorToWrap))
        } catch (exception: Throwable) {
            logger.error(exception) { "Request failed" }
            // When the exception has no message, no inner error is attached.
            val errorToWrap = exception.message?.let { Error(ErrorCode.UnknownError.code, it) }
            Result.errorResult(Error(ErrorCode.RequestFailed, inner = errorToWrap))
        }
    }
    
}
