package ticketing.error

import app.error.ErrorCode as CommonErrorCode
import io.ktor.serialization.ContentConvertException
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlinx.serialization.SerializationException

/**
 * [Result.Companion.failure] with [TicketingError]
 */
public fun <T> Result.Companion.failure(error: TicketingError): Result<T> =
    failure(TicketingException(error))

/**
 * Maps a [Throwable] to a [TicketingError]. Timeouts and other I/O failures get common error codes,
 * invalid response data and HTTP error statuses get their own codes, anything else is an internal error.
 */
public fun TicketingError.Companion.fromThrowable(e: Throwable): TicketingError {
    // Branch order matters. The timeout types are tested before IOException so that a timeout
    // which is also an IOException reports RequestTimeOut rather than NoInternetConnection.
    return when (e) {
        is SocketTimeoutException,
        is ConnectTimeoutException,
        is HttpRequestTimeoutException ->
            create(CommonErrorCode.RequestTimeOut.code)
        is IOException ->
            create(CommonErrorCode.NoInternetConnection.code)
        is ContentConvertException,
        is SerializationException ->
            fromErrorCode(ErrorCode.InvalidResponse)
        is ResponseException ->
            if (e.response.status.value in 400..599) {
                // The HTTP status itself becomes the error code under the common tag. For example,
                // a 404 response yields code 404.
                create(e.response.status.value)
            } else {
                // A ResponseException whose status lies outside 400..599 is reported as an
                // internal error.
                fromErrorCode(ErrorCode.InternalError)
            }
        else ->
            fromErrorCode(ErrorCode.InternalError)
    }
}
