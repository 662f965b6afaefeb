package app.http

import app.device.json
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
import app.controller.CiBoException
import app.controller.ErrorCode
import app.config.Configuration
import app.checkin.AttributeList
import app.checkin.CheckInRequest
import app.checkin.ErrorResponse
import app.messages2.ErrorMessages
import app.mapping.failed
import java.io.IOException

/**
 * HTTP client for the CiBo backend.
 */
class HttpClient(
    private val config: Configuration
) {

    private var client: app.http.HttpClient

    /**
     * Returns the list of attributes for a check-in request.
     */
    suspend fun getAttributeList(request: CheckInRequest, vendorToken: String): Result<AttributeList.Response> {
        return try {
            val rawResponse = client.post("${config.baseUrl}/CiBo/CiCo/AttributeList") {
                contentType(ContentType.Application.Json)
                bearerAuth(vendorToken)
                setBody(request)
            }

            // Plain string and boolean bodies are read directly; everything else is decoded as JSON.
            val responseType = AttributeList.Response::class
            if (responseType == String::class || responseType == Boolean::class) {
                Result.success(rawResponse.body<AttributeList.Response>())
            } else {
                val text = rawResponse.bodyAsText()

                // A body carrying an error (other than an active check-in without confirmation) fails the call.
                runCatching {
                    val error = json.decodeFromString<ErrorResponse?>(text)?.error
                    // An active check-in without confirmation is not treated as an error; the same
                    // text is decoded as AttributeList.Response below.
                    if (error != null && error.code != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
                        val errorCode = ErrorCode.fromCode(error.code)
                        val errorMessage = ErrorMessages.getMessage(errorCode, null, error.code)
                        // runCatching is inline, so this return leaves getAttributeList itself,
                        // not just the lambda; the error body becomes the call's failure.
                        return Result.failed(CiBoException(error.code, errorMessage))
                    }
                }

                // A SerializationException here is reported as InvalidResponse by the catch below.
                Result.success(json.decodeFromString<AttributeList.Response>(text))
            }
        } catch (e: SocketTimeoutException) {
            logger.e(e) { "Socket timeout" }
            Result.failed(CiBoException(ErrorCode.RequestTimeOut, null))
        } catch (e: ConnectTimeoutException) {
            logger.e(e) { "Connect timeout" }
            Result.failed(CiBoException(ErrorCode.RequestTimeOut, null))
        } catch (e: HttpRequestTimeoutException) {
            logger.e(e) { "Request timeout" }
            Result.failed(CiBoException(ErrorCode.RequestTimeOut, null))
        } catch (e: IOException) {
            logger.e(e) { "No internet connection" }
            Result.failed(CiBoException(ErrorCode.NoInternetConnection, null))
        } catch (e: SerializationException) {
            logger.e(e) { "Invalid response" }
            Result.failed(CiBoException(ErrorCode.InvalidResponse, null))
        } catch (e: ResponseException) {
            val message = e.message ?: ""
            // The HTTP status code is kept in the inner exception; only 401 maps to Unauthorized.
            val innerException = CiBoException(e.response.status.value, message)
            val errorCode = if (e.response.status == HttpStatusCode.Unauthorized) {
                ErrorCode.Unauthorized
            } else {
                ErrorCode.RequestFailed
            }

            return Result.failed(CiBoException(errorCode, null, innerException))
        } catch (e: Throwable) {
            logger.e(e) { "Request failed" }
            // The inner exception is attached only when the throwable has a message.
            Result.failed(CiBoException(ErrorCode.RequestFailed, innerException = e.message?.let {
                CiBoException(ErrorCode.UnknownError.code, it)
            }))
        }
    }
}
