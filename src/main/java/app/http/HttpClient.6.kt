package app.http

import app.controller.Error
import app.controller.ErrorCode
import app.device.Environment
import app.http.models.Entitlement
import app.checkin.ErrorResponse
import app.device.json
import app.messages2.Messages
import app.result.wrapError
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import java.io.IOException
import app.http.HttpClient as KtorHttpClient

class HttpClient(
    private val environment: Environment,
    private val logger: ErrorLogger,
    private var client: KtorHttpClient
) {

    suspend fun getEntitlement(token: String): Result<Entitlement.Response> {
        return try {
            val url = this.environment.getBaseUrl() + "/CiBo/CiCo/Entitlement"
            val response = client.get(url) {
                bearerAuth(token)
            }

            if (Entitlement.Response::class == String::class || Entitlement.Response::class == Boolean::class) {
                val key = response.call.bodyNullable(typeInfo<Entitlement.Response>())
                Result.success(key as Entitlement.Response)
            } else {
                val text = response.bodyAsText()
                // A body carrying an error code (other than ActiveCheckInWithoutConfirmation) is returned as that error
                runCatching {
                    val error = json.decodeFromString<ErrorResponse?>(text)?.error
                    if (error != null && error.code != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                        val errorCode = ErrorCode.parseFromInt(error.code)
                        val message = Messages.getMessage(errorCode, null, error.code)
                        // This return leaves getEntitlement itself, not only the runCatching
                        // lambda, because runCatching is inline.
                        return Result.wrapError(Error(error.code, message))
                    }
                }
                // If this decode fails, the SerializationException is caught below and becomes
                // InvalidResponse.
                Result.success(json.decodeFromString<Entitlement.Response>(text))
            }
        } catch (e: SocketTimeoutException) {
            logger.e(e) { "Socket timeout" }
            Result.wrapError(Error(ErrorCode.RequestTimeOut, null))
        } catch (e: ConnectTimeoutException) {
            logger.e(e) { "Connect timeout" }
            Result.wrapError(Error(ErrorCode.RequestTimeOut, null))
        } catch (e: HttpRequestTimeoutException) {
            logger.e(e) { "Request timeout" }
            Result.wrapError(Error(ErrorCode.RequestTimeOut, null))
        } catch (e: IOException) {
            logger.e(e) { "No internet connection" }
            Result.wrapError(Error(ErrorCode.NoInternetConnection, null))
        } catch (e: SerializationException) {
            logger.e(e) { "Invalid response" }
            Result.wrapError(Error(ErrorCode.InvalidResponse, null))
        } catch (e: ResponseException) {
            // The HTTP status and message are kept as the inner error. Only 401 maps to
            // Unauthorized.
            val innerError = Error(e.response.status.value, e.message.orEmpty())
            val errCode = if (e.response.status == HttpStatusCode.Unauthorized) ErrorCode.Unauthorized else ErrorCode.RequestFailed
            Result.wrapError(Error(errCode, null, innerError))
        } catch (t: Throwable) {
            logger.e(t) { "Request failed" }
            // Without a message there is no inner error, and it stays null.
            val innerError = t.message?.let { Error(ErrorCode.UnknownError.code, it) }
            Result.wrapError(Error(ErrorCode.RequestFailed, inner = innerError))
        }
    }

}
