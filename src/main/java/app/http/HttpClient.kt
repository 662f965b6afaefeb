package app.http

import app.checkin.CheckInPayload
import app.checkin.CheckInResponse
import app.checkin.ErrorResponse
import app.config.Configuration
import app.controller.Error
import app.controller.ErrorCode
import app.device.Environment
import app.device.json
import app.logging.ErrorLogger
import app.mapping.wrapError
import app.messages2.CheckAction
import app.messages2.Messages
import app.http.HttpClient as KtorHttpClient
import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.serialization.SerializationException
import java.io.IOException

/**
 * This class makes all the calls to the http client, on top of the ktor-client library.
 */
class HttpClient(private val configuration: Configuration, context: Environment) {

    private val logger: ErrorLogger by lazy(KtorLoggerSupplier())

    private var engine: KtorHttpClient = KtorHttpClient {
        // Makes any non-2xx status throw ResponseException, which checkIn turns into Unauthorized
        // for 401 and RequestFailed otherwise.
        expectSuccess = true
        install(oa.g_2, BearerTokenInstaller(this@HttpClient))
        // Must stay installed, because the per-request timeout block in checkIn needs this plugin.
        install(HttpTimeout)
        install(ContentNegotiation, JsonInstaller)
        install(ma.d_2, UserAgentInstaller(context))
    }


    @Suppress("LongMethod")
    suspend fun checkIn(
        payload: CheckInPayload,
        token: String,
    ): Result<CheckInResponse> {

        val action = CheckAction.CheckIn

        try {

            // Uses one engine instance for the whole request, even if the engine field is
            // reassigned meanwhile.
            val localEngine = engine

            val response = localEngine.post("${configuration.baseUrl}/CiBo/CiCo/CheckIn") {
                contentType(ContentType.Application.Json)
                bearerAuth(token)

                setBody(payload)

                timeout {
                    // Overrides the request timeout for this call only; expiry is reported as
                    // RequestTimeOut.
                    requestTimeoutMillis = configuration.checkInOutTimeOut.inWholeMilliseconds
                }
            }

            return when (CheckInResponse::class) {

                String::class, Boolean::class -> {
                    Result.success(response.body<CheckInResponse>())
                }

                else -> {
                    // The body is read once as text so it can be decoded first as an error
                    // response, then as a CheckInResponse.
                    val text = response.bodyAsText()

                    // A body that reads as an error response fails the call,
                    // unless it reports an active check-in without confirmation
                    runCatching {
                        // If the body does not decode as an ErrorResponse, runCatching drops that
                        // failure and decoding continues below.
                        val error = json.decodeFromString<ErrorResponse?>(text)?.error
                        if (error != null && error.code != ErrorCode.ActiveCheckInWithoutConfirmation.code()) {
                            val errorCode = ErrorCode.fromCode(error.code)
                            val message = Messages.errorMessage(errorCode, action, error.code)
                            // This return leaves checkIn itself, not just the runCatching block.
                            return Result.wrapError(Error(error.code, message))
                        }
                    }

                    // A failed decode here throws SerializationException, which is reported as
                    // InvalidResponse.
                    Result.success(json.decodeFromString<CheckInResponse>(text))
                }
            }

        } catch (error: SocketTimeoutException) {
            // The three timeout handlers must stay ahead of IOException, since Ktor's timeout
            // exceptions are IOException subclasses.
            logger.e(error) { "Socket timeout" }
            return Result.wrapError(Error(ErrorCode.RequestTimeOut, action))
        } catch (error: ConnectTimeoutException) {
            logger.e(error) { "Connect timeout" }
            return Result.wrapError(Error(ErrorCode.RequestTimeOut, action))
        } catch (error: HttpRequestTimeoutException) {
            logger.e(error) { "Request timeout" }
            return Result.wrapError(Error(ErrorCode.RequestTimeOut, action))
        } catch (error: IOException) {
            logger.e(error) { "No internet connection" }
            return Result.wrapError(Error(ErrorCode.NoInternetConnection, action))
        } catch (error: SerializationException) {
            logger.e(error) { "Invalid response" }
            return Result.wrapError(Error(ErrorCode.InvalidResponse, action))
        } catch (error: ResponseException) {
            // The cause keeps the HTTP status value as its code.
            val cause = Error(error.response.status.value, error.message ?: "")
            val code = if (error.response.status == HttpStatusCode.Unauthorized) {
                ErrorCode.Unauthorized
            } else {
                ErrorCode.RequestFailed
            }
            return Result.wrapError(Error(code, action, cause))
        } catch (error: Throwable) {
            logger.e(error) { "Request failed" }
            // No action is passed here, and a cause is added only when the exception has a
            // message.
            return Result.wrapError(
                Error(
                    code = ErrorCode.RequestFailed,
                    cause = error.message?.let { message ->
                        Error(
                            code = ErrorCode.UnknownError.code(),
                            message = message,
                        )
                    },
                )
            )
        }
    }


}
