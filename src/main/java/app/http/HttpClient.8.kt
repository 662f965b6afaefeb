package app.http

import app.checkin.ErrorResponse
import app.checkin.OrderWindowPayload
import app.checkin.OrderWindowsResponse
import app.config.Configuration
import app.controller.Error
import app.controller.ErrorCode
import app.messages2.Messages
import app.serialization.json
import app.util.failure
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
import java.io.IOException
import kotlin.reflect.KClass
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

// This file shows one part of the HttpClient class. This part holds the order-window request:
// it builds and sends the call, reads the reply, and maps each failure to an error result.
// Members used here but declared in other parts of the class:
// fun getConfiguration(client: HttpClient): Configuration
// fun getLogger(client: HttpClient): ErrorLogger
// suspend fun checkIn(payload: CheckInPayload, token: String?): Result<CheckInResponse>
// suspend fun checkOut(payload: CheckOutPayload, token: String?): Result<CheckOutResult>
// suspend fun confirmCheckIn(payload: CheckInConfirmedPayload, token: String?): Result<CheckInConfirmedResponse>
// suspend fun getAttributeList(payload: CheckInRequest, token: String?): Result<CheckInResult>
// suspend fun getMyTickets(route: RouteResult, token: String?): Result<MyTicketsResponse>
public class HttpClient(
  private val config: Configuration,
  private var engine: KtorHttpClient
) {

  public suspend fun getOrderWindows(
    payload: OrderWindowPayload,
    token: String
  ): Result<OrderWindowsResponse> {
    try {
      val baseUrl = config.baseUrl
      val requestUrl = "${baseUrl}/CiBo/CiCo/OrderWindow"
      val response = engine.post(requestUrl) {
        contentType(ContentType.Application.Json)
        bearerAuth(token)
        setBody(payload)
      }

      // Plain string and boolean replies are read directly as the body.
      val responseType: KClass<*> = OrderWindowsResponse::class
      if (responseType == String::class || responseType == Boolean::class) {
        return Result.success(response.body<OrderWindowsResponse>())
      }

      // The body is read once as text so it can be decoded twice, first as an error and then as
      // data.
      val jsonString = response.bodyAsText()
      // A reply may carry an error object instead of the expected data.
      runCatching {
        val baseResponseJson = json.decodeFromString<ErrorResponse?>(jsonString)
        val error = baseResponseJson?.error
        // ActiveCheckInWithoutConfirmation is not reported as a failure; that body is still
        // decoded as order windows below.
        if (error != null && error.messageID != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
          val errorCode = ErrorCode.fromCode(code = error.messageID)
          val errorMessage = Messages.errorMessage(errorCode, null, error.messageID)
          return Result.failure(Error(code = error.messageID, description = errorMessage))
        }
      }
      // If this decode fails, the SerializationException is mapped to InvalidResponse below.
      return Result.success(json.decodeFromString<OrderWindowsResponse>(jsonString))
    } catch(ex: SocketTimeoutException) {
      // Read timeout - response delay beyond timeout threshold.
      getLogger(this).e(ex) { "Socket timeout" }
      return Result.failure(Error(ErrorCode.RequestTimeOut, null))
    } catch (ex: ConnectTimeoutException) {
      // Connection timeout - no connection could be established in time.
      getLogger(this).e(ex) { "Connect timeout" }
      return Result.failure(Error(ErrorCode.RequestTimeOut, null))
    } catch (ex: HttpRequestTimeoutException) {
      getLogger(this).e(ex) { "Request timeout" }
      return Result.failure(Error(ErrorCode.RequestTimeOut, null))
    } catch (ex: IOException) {
      // The three timeout catches must stay above this one. Those exceptions are IOException
      // subtypes and would otherwise be reported as no internet connection.
      getLogger(this).e(ex) { "No internet connection" }
      return Result.failure(Error(ErrorCode.NoInternetConnection, null))
    } catch (ex: SerializationException) {
      getLogger(this).e(ex) { "Invalid response" }
      return Result.failure(Error(ErrorCode.InvalidResponse, null))
    } catch(ex: ResponseException) {
      val status = ex.response.status
      val error = Error(code = status.value, description = ex.message.orEmpty())
      // Only 401 becomes Unauthorized. The HTTP status code and message stay in the nested error.
      val errorCode =
        if(status == HttpStatusCode.Unauthorized) ErrorCode.Unauthorized else ErrorCode.RequestFailed
      return Result.failure(Error(errorCode, null, error))
    } catch (ex: Throwable) {
      getLogger(this).e(ex) { "Request failed" }
      // The nested error is attached only when the exception carries a message.
      val error: Error? = ex.message?.let { message ->
        Error(code = ErrorCode.UnknownError.code, description = message)
      }
      return Result.failure(Error(ErrorCode.RequestFailed, underlyingError = error))
    }
  }
}
