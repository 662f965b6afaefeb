package app.http

import app.config.Configuration
import errors.Error
import errors.ErrorCode
import app.http.HttpClient as KtorHttpClient
import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.io.IOException
import kotlin.reflect.KClass
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import app.messages2.CheckAction
import app.messages2.Messages
import app.checkin.CheckOutPayload
import app.checkin.CheckOutResult
import app.checkin.ErrorResponse
import parsing.json
import utils.fromError

class HttpClient(
    private val config: Configuration,
    private var client: KtorHttpClient
) {

    suspend fun checkOut(
        ciBoCiCoPayload: CheckOutPayload?,
        authToken: String
    ): Result<CheckOutResult> {
        val action = CheckAction.CheckOut
        return try {
            val response = client.post("${config.baseUrl}/CiBo/CiCo/CheckOut") {
                contentType(ContentType.Application.Json)
                bearerAuth(authToken)
                setBody(ciBoCiCoPayload)
                timeout {
                    requestTimeoutMillis = config.timeout.inWholeMilliseconds
                }
            }
            // String and Boolean bodies are read directly; other bodies are first checked for a server error
            val resultType: KClass<*> = CheckOutResult::class
            if (resultType == String::class || resultType == Boolean::class) {
                return Result.success(response.body<CheckOutResult>())
            }
            val text = response.bodyAsText()
            // Any failure to read the body as an ErrorResponse is swallowed here, so a body that
            // is not an error falls through to the CheckOutResult decode below. The return inside
            // exits checkOut itself.
            runCatching {
                val error = json.decodeFromString<ErrorResponse?>(text)?.error
                // ActiveCheckInWithoutConfirmation is not treated as a failure; that body goes on
                // to be decoded as a CheckOutResult.
                if (error != null && error.code != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                    val errorCode = ErrorCode.fromCode(error.code)
                    val message = Messages.errorMessage(errorCode, action, error.code)
                    return Result.fromError(Error(code = error.code, message = message))
                }
            }
            // A SerializationException thrown here maps to InvalidResponse.
            val result = json.decodeFromString<CheckOutResult>(text)
            Result.success(result)
        } catch (e: SocketTimeoutException) {
            logger.e(e) { "socket timeout exception" }
            Result.fromError(Error(code = ErrorCode.RequestTimeOut, action = action))
        } catch (e: ConnectTimeoutException) {
            logger.e(e) { "connect timeout exception" }
            Result.fromError(Error(code = ErrorCode.RequestTimeOut, action = action))
        } catch (e: HttpRequestTimeoutException) {
            logger.e(e) { "request timeout exception" }
            Result.fromError(Error(code = ErrorCode.RequestTimeOut, action = action))
        } catch (e: IOException) {
            logger.e(e) { "io exception" }
            Result.fromError(Error(code = ErrorCode.NoInternetConnection, action = action))
        } catch (e: SerializationException) {
            logger.e(e) { "deserialization failure" }
            Result.fromError(Error(code = ErrorCode.InvalidResponse, action = action))
        } catch (e: ResponseException) {
            // The HTTP status code is kept as the nested error's code, while the outer code only
            // separates 401 from other failures.
            val nestedError = Error(code = e.response.status.value, message = e.message ?: "")
            val errorCode = if (e.response.status == HttpStatusCode.Unauthorized) {
                ErrorCode.Unauthorized
            } else {
                ErrorCode.RequestFailed
            }
            Result.fromError(Error(code = errorCode, action = action, cause = nestedError))
        } catch (e: Throwable) {
            logger.e(e) { "other exception" }
            // If the exception has no message, the error carries no nested cause.
            val nestedError = e.message
                ?.let {
                    Error(code = ErrorCode.UnknownError.code, message = it)
                }
            Result.fromError(Error(code = ErrorCode.RequestFailed, cause = nestedError))
        }
    }

}
