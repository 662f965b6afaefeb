package app.http

import app.checkin.CheckInConfirmedPayload
import app.checkin.CheckInConfirmedResponse
import app.checkin.ErrorResponse
import app.config.Configuration
import app.controller.CiBoException
import app.controller.ErrorCode
import app.messages2.CheckAction
import app.messages2.Messages
import app.serialization.json
import app.util.asError
import app.http.HttpClient as KtorHttpClient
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
import kotlin.reflect.KClass

class HttpClient(private val config: Configuration, private var client: KtorHttpClient) {

    /**
     * Confirms a check-in. Transport, timeout, parsing and HTTP status failures are
     * mapped to a failed result carrying a [CiBoException].
     */
    suspend fun confirmCheckIn(body: CheckInConfirmedPayload?, token: String): Result<CheckInConfirmedResponse> {
        val action = CheckAction.CheckIn
        return try {
            val response = client.post("${config.baseUrl}/CiBo/CiCo/CheckInConfirmed") {
                contentType(ContentType.Application.Json)
                bearerAuth(token)
                setBody(body)
            }
            // Plain text and boolean responses are read directly; anything else is checked for an error payload first
            val responseClass: KClass<*> = CheckInConfirmedResponse::class
            if (responseClass == String::class || responseClass == Boolean::class) {
                Result.success(response.body<CheckInConfirmedResponse>())
            }
            else {
                val text = response.bodyAsText()
                // An error payload fails the call, unless it only reports an active check-in without confirmation
                runCatching {
                    val error = json.decodeFromString<ErrorResponse?>(text)?.error
                    // An ActiveCheckInWithoutConfirmation error is not a failure here. The same
                    // text must then decode as CheckInConfirmedResponse, or the call fails with
                    // InvalidResponse.
                    if (error != null && error.code != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                        val errorCode = ErrorCode.fromCode(error.code)
                        val message = Messages.getMessage(errorCode, action, error.code)
                        return Result.asError(CiBoException(error.code, message))
                    }
                }
                // A SerializationException thrown here is mapped to InvalidResponse below.
                Result.success(json.decodeFromString<CheckInConfirmedResponse>(text))
            }
        }
        catch (ex: SocketTimeoutException) {
            logger.e(ex) { "Socket timeout" }
            Result.asError(CiBoException(ErrorCode.RequestTimeOut, action))
        }
        catch (ex: ConnectTimeoutException) {
            logger.e(ex) { "Connect timeout" }
            Result.asError(CiBoException(ErrorCode.RequestTimeOut, action))
        }
        catch (ex: HttpRequestTimeoutException) {
            logger.e(ex) { "Request timeout" }
            Result.asError(CiBoException(ErrorCode.RequestTimeOut, action))
        }
        catch (ex: IOException) {
            logger.e(ex) { "I/O error" }
            Result.asError(CiBoException(ErrorCode.NoInternetConnection, action))
        }
        catch (ex: SerializationException) {
            logger.e(ex) { "Invalid response" }
            Result.asError(CiBoException(ErrorCode.InvalidResponse, action))
        }
        catch (ex: ResponseException) {
            // The inner exception keeps the raw HTTP status, for example 404, as its code; a null
            // message becomes "".
            val inner = CiBoException(ex.response.status.value, ex.message ?: "")
            val errorCode = if (ex.response.status == HttpStatusCode.Unauthorized) {
                ErrorCode.Unauthorized
            }
            else {
                ErrorCode.RequestFailed
            }
            Result.asError(CiBoException(errorCode, action, inner))
        }
        catch (ex: Throwable) {
            logger.e(ex) { "Request failed" }
            // The cause is null when the throwable has no message.
            val cause = ex.message?.let { CiBoException(ErrorCode.UnknownError.code, it) }
            Result.asError(CiBoException(ErrorCode.RequestFailed, cause = cause))
        }
    }

}
