package app.http

import app.checkin.ErrorResponse
import app.checkin.TrackingBundle
import app.config.Configuration
import app.controller.Error
import app.controller.ErrorCode
import app.device.json
import app.messages2.CheckAction
import app.messages2.Messages
import app.tracking.Bundle
import app.util.error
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
import app.http.HttpClient as KtorHttpClient

// Posts a tracking bundle to the server, turns the response into a result,
// and maps each failure to a matching error.
internal class HttpClient(
    private val config: Configuration,
    private var client: KtorHttpClient
) {

    suspend fun postTrackingBundle(
        bundle: Bundle?,
        token: String
    ): Result<TrackingBundle.Response> {
        // Every error returned by this call is reported with the CheckOut action.
        val action: CheckAction = CheckAction.CheckOut

        return try {
            val response = client.post("${config.baseUrl}/Tracking/App/TrackingBundle") {
                contentType(ContentType.Application.Json)
                bearerAuth(token)
                setBody(bundle)
            }

            // Plain string or boolean results are read directly; anything else is
            // decoded from the body text after checking it for an error payload.
            val responseType: KClass<*> = TrackingBundle.Response::class
            if (responseType == String::class || responseType == Boolean::class) {
                return Result.success(response.body<TrackingBundle.Response>())
            }

            val text = response.bodyAsText()

            // Any failure to read the body as an ErrorResponse is swallowed here, so a normal
            // response falls through to the decode below. The return inside exits the whole
            // function.
            kotlin.runCatching {
                val error = json.decodeFromString<ErrorResponse?>(text)?.error

                // ActiveCheckInWithoutConfirmation is not treated as a failure: that body is still
                // decoded as a normal response.
                if (
                    error != null &&
                    error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code
                ) {
                    val errorCode: ErrorCode =
                        ErrorCode.fromCode(error.messageID)

                    return Result.error(
                        Error(
                            error.messageID,
                            Messages.errorMessage(errorCode, action, error.messageID)
                        )
                    )
                }
            }

            Result.success(json.decodeFromString<TrackingBundle.Response>(text))
        } catch (exception: SocketTimeoutException) {
            // The timeout catches must stay ahead of the IOException catch so that timeouts map to
            // RequestTimeOut rather than NoInternetConnection.
            logger.e(exception) { "Socket timeout" }

            Result.error(Error(ErrorCode.RequestTimeOut, action))
        } catch (exception: ConnectTimeoutException) {
            logger.e(exception) { "Connect timeout" }

            Result.error(Error(ErrorCode.RequestTimeOut, action))
        } catch (exception: HttpRequestTimeoutException) {
            logger.e(exception) { "Request timeout" }

            Result.error(Error(ErrorCode.RequestTimeOut, action))
        } catch (exception: IOException) {
            logger.e(exception) { "I/O error" }

            Result.error(Error(ErrorCode.NoInternetConnection, action))
        } catch (exception: SerializationException) {
            // This is reached when the body is neither a recognised error nor a valid
            // TrackingBundle.Response.
            logger.e(exception) { "Failed to deserialize response" }

            Result.error(Error(ErrorCode.InvalidResponse, action))
        } catch (exception: ResponseException) {
            // The raw HTTP status, for example 401 or 500, is kept in the inner error.
            val innerError: Error = Error(
                exception.response.status.value,
                errorDescription = exception.message.orEmpty()
            )

            Result.error(
                Error(
                    errorCode = if (exception.response.status ==
                        HttpStatusCode.Unauthorized
                    ) {
                        ErrorCode.Unauthorized
                    } else {
                        ErrorCode.RequestFailed
                    },
                    action = action,
                    inner = innerError
                )
            )
        } catch (exception: Throwable) {
            // This is the fallback for anything not matched above. The inner error is added only
            // when the exception has a message.
            logger.e(exception) { "Request failed" }

            Result.error(
                Error(
                    errorCode = ErrorCode.RequestFailed,
                    inner = exception.message?.let { message ->
                        Error(ErrorCode.UnknownError.code, message)
                    }
                )
            )
        }
    }
}
