/*
 * Wraps a Ktor client for the CiBo/CiCo and tracking endpoints, with one suspend method per
 * endpoint. Each method builds its request and hands it to the shared inline request helper, which
 * returns a Result. Most calls send the payload as a JSON body with a bearer token. The helper
 * first checks whether a successful body is an error response, then decodes the expected type, and
 * turns each kind of exception into an Error code. Only check-in and check-out set a per-request
 * timeout; the others set none here.
 */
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
import app.checkin.AttributeList
import app.checkin.AttributeListRequest
import app.checkin.CheckInConfirmedPayload
import app.checkin.CheckInConfirmedResponse
import app.checkin.CheckOutPayload
import app.checkin.CheckOutResult
import app.checkin.CiBoTicketDetailsResponse
import app.checkin.EntitlementResponse
import app.checkin.MyTicketsRequest
import app.checkin.MyTicketsResponse
import app.checkin.OrderWindowPayload
import app.checkin.OrderWindowsResponse
import app.checkin.TicketDetailsRequest
import app.checkin.TicketDetailsResponse
import app.checkin.TrackingBundle
import app.tracking.Bundle2
import app.mapping.wrapError
import app.messages2.CheckAction
import app.messages2.Messages
import io.ktor.client.HttpClient as KtorHttpClient
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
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
import kotlin.coroutines.cancellation.CancellationException
import java.io.IOException

/**
 * This class makes all the calls to the http client, on top of the ktor-client library.
 */
class HttpClient(private val configuration: Configuration, context: Environment) {

    /**
     * Created lazily, on first use, by KtorLoggerSupplier.
     */
    internal val logger: ErrorLogger by lazy(KtorLoggerSupplier)

    /**
     * Built once for each HttpClient instance and shared by every call.
     */
    private var engine: KtorHttpClient = KtorHttpClient {
        // Makes any non-2xx status throw ResponseException, which becomes Unauthorized for 401
        // and RequestFailed otherwise.
        expectSuccess = true
        install(Logging, PluginInstaller(this@HttpClient))
        // Must stay installed, because the per-request timeout blocks need this plugin.
        install(HttpTimeout)
        install(ContentNegotiation, JsonInstaller)
        install(DefaultRequest, UserAgentInstaller(context))
    }

    /**
     * Used by every call except getEntitlement; the payload may be null for the methods whose
     * payload parameter is nullable.
     */
    private fun HttpRequestBuilder.jsonBody(token: String, body: Any?) {
        contentType(ContentType.Application.Json)
        bearerAuth(token)
        setBody(body)
    }

    /**
     * The action CheckIn is passed through to Messages.errorMessage, which uses it to choose the
     * error text for this call.
     */
    suspend fun checkIn(payload: CheckInPayload, token: String): Result<CheckInResponse> =
        request(CheckAction.CheckIn) {
            post("${configuration.baseUrl}/CiBo/CiCo/CheckIn") {
                jsonBody(token, payload)
                // Needs the HttpTimeout plugin installed above; the duration from configuration is
                // converted to whole milliseconds.
                timeout { requestTimeoutMillis = configuration.checkInOutTimeOut.inWholeMilliseconds }
            }
        }

    suspend fun checkOut(ciBoCiCoPayload: CheckOutPayload?, authToken: String): Result<CheckOutResult> =
        request(CheckAction.CheckOut) {
            post("${configuration.baseUrl}/CiBo/CiCo/CheckOut") {
                jsonBody(authToken, ciBoCiCoPayload)
                timeout { requestTimeoutMillis = configuration.checkInOutTimeOut.inWholeMilliseconds }
            }
        }

    /**
     * Uses the CheckIn action, like checkIn, so its errors get the check-in messages; it gets no
     * per-request timeout.
     */
    suspend fun confirmCheckIn(body: CheckInConfirmedPayload?, token: String): Result<CheckInConfirmedResponse> =
        request(CheckAction.CheckIn) {
            post("${configuration.baseUrl}/CiBo/CiCo/CheckInConfirmed") { jsonBody(token, body) }
        }

    /**
     * A null action leaves the error message without check-in or check-out context, as in every
     * call below.
     */
    suspend fun getAttributeList(request: AttributeListRequest, vendorToken: String): Result<AttributeList.Response> =
        request(null) {
            post("${configuration.baseUrl}/CiBo/CiCo/AttributeList") { jsonBody(vendorToken, request) }
        }

    suspend fun getCiBoTicketDetails(request: TicketDetailsRequest?, authToken: String): Result<CiBoTicketDetailsResponse> =
        request(null) {
            post("${configuration.baseUrl}/CiBo/CiCo/CiBoTicketDetails") { jsonBody(authToken, request) }
        }

    /**
     * Sends the single ticket id to the CiBoTicketDetails endpoint, not to TicketDetails.
     */
    suspend fun getTicket(ticketId: Long, token: String) = getCiBoTicketDetails(TicketDetailsRequest(ticketId), token)

    suspend fun getEntitlement(token: String): Result<EntitlementResponse> =
        request(null) {
            get("${configuration.baseUrl}/CiBo/CiCo/Entitlement") { bearerAuth(token) }
        }

    /**
     * Gives the same result as getEntitlement for the same token.
     */
    suspend fun checkInStatus(token: String) = getEntitlement(token)

    /** MyTickets is a GET that carries its filter as a JSON body. */
    suspend fun getMyTickets(payload: MyTicketsRequest?, token: String): Result<MyTicketsResponse> =
        request(null) {
            get("${configuration.baseUrl}/CiBo/CiCo/MyTickets") { jsonBody(token, payload) }
        }

    /**
     * Maps the paging arguments onto the request, so offset 20 and limit 10 send index = 20 and
     * maxNumber = 10, along with the from and to stop ids.
     */
    suspend fun getConnections(offset: Int, limit: Int, fromStopId: String, toStopId: String, token: String) =
        getMyTickets(MyTicketsRequest(from = fromStopId, to = toStopId, maxNumber = limit, index = offset), token)

    suspend fun getOrderWindows(payload: OrderWindowPayload, token: String): Result<OrderWindowsResponse> =
        request(null) {
            post("${configuration.baseUrl}/CiBo/CiCo/OrderWindow") { jsonBody(token, payload) }
        }

    suspend fun getTicketDetails(request: TicketDetailsRequest, token: String): Result<TicketDetailsResponse> =
        request(null) {
            post("${configuration.baseUrl}/CiBo/CiCo/TicketDetails") { jsonBody(token, request) }
        }

    suspend fun postTrackingBundle(bundle: Bundle2, token: String): Result<TrackingBundle.Response> =
        request(null) {
            post("${configuration.baseUrl}/Tracking/App/TrackingBundle") { jsonBody(token, bundle) }
        }

    /**
     * Sends one request and decodes its answer. A body that reads as an error response fails the
     * call, unless it reports an active check-in without confirmation; transport failures become
     * the matching error codes.
     */
    private suspend inline fun <reified T> request(
        action: CheckAction?,
        crossinline send: suspend KtorHttpClient.() -> HttpResponse,
    ): Result<T> {
        try {
            // Because expectSuccess is set, a non-2xx status throws ResponseException here, so the
            // error-response check below only sees 2xx bodies.
            val response = engine.send()

            // The body is read once as text so it can be decoded first as an error response,
            // then as the expected answer.
            val text = response.bodyAsText()

            // runCatching turns any failure to parse as ErrorResponse into null, so a normal
            // answer moves on to the typed decode. A null error field does the same.
            runCatching {
                json.decodeFromString<ErrorResponse?>(text)?.error
            }.getOrNull()?.let { error ->
                if (error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                    // For example, a 200 body whose error messageID is anything other than the
                    // ActiveCheckInWithoutConfirmation code returns a failure here. The messageID
                    // is kept as the Error's code, and the message is built from the mapped code
                    // and the action.
                    val errorCode = ErrorCode.fromCode(error.messageID)
                    val message = Messages.errorMessage(errorCode, action, error.messageID)
                    return Result.wrapError(Error(error.messageID, message))
                }
            }

            // A body that does not fit T throws SerializationException, which is reported as
            // InvalidResponse.
            return Result.success(json.decodeFromString<T>(text))
        } catch (error: SocketTimeoutException) {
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
            // The HTTP status and the exception message become the inner cause, with an empty
            // string when the message is null.
            val cause = Error(error.response.status.value, error.message ?: "")
            // A 401 maps to Unauthorized; any other status, for example 500, maps to
            // RequestFailed.
            val code = if (error.response.status == HttpStatusCode.Unauthorized) {
                ErrorCode.Unauthorized
            } else {
                ErrorCode.RequestFailed
            }
            return Result.wrapError(Error(code, action, cause))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // This fallback passes no action. An exception with message "x" gives RequestFailed
            // with an inner UnknownError carrying "x"; with no message, the inner cause is null.
            logger.e(error) { "Request failed" }
            // A cause is added only when the exception has a message.
            return Result.wrapError(
                Error(
                    code = ErrorCode.RequestFailed,
                    inner = error.message?.let { message ->
                        Error(code = ErrorCode.UnknownError.code, message = message)
                    },
                )
            )
        }
    }
}
