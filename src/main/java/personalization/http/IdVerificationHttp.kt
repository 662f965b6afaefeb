/*
 * Wraps the identity-verification session endpoints as suspend calls that return a Result instead
 * of throwing. Every public method follows the same path: join the configured base URL with an
 * endpoint path, send a JSON request carrying the bearer token, read the whole body as text, and
 * pass it first to getError and only then to the success decoder. Any exception raised along that
 * path goes to failed, which logs it and turns it into a LibError result. CancellationException is
 * the exception to this and is rethrown. The object holds no fields, so each call builds its own
 * request and takes its engine from getClient.
 */
package personalization.http

import app.error.ErrorCode
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import personalization.api.CreateIdVerificationSessionRequest
import personalization.api.CreateIdVerificationSessionResult
import personalization.api.GetIdVerificationSessionResponse
import personalization.api.LibError
import personalization2.Configuration
import personalization3.UrlBuilder
import personalization3.fromError
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

internal object IdVerificationHttp {
    /**
     * Posts the optional request as the JSON body to create a session; the decoded result is
     * returned only when the body does not read as an error object.
     */
    suspend fun createSession(
        configuration: Configuration,
        token: String,
        request: CreateIdVerificationSessionRequest?
    ): Result<CreateIdVerificationSessionResult> = try {
        val requestUrl = UrlBuilder.instance.joinUrl(configuration.url, "Idverification/Session")

        val engine = getClient()
        val httpRequest = HttpRequestBuilder().apply {
            url(requestUrl)
            contentType(ContentType.Application.Json)
            setBody(request)
            bearerAuth(token)
            method = HttpMethod.Post
        }

        val response = HttpStatement(httpRequest, engine).execute()
        val responseText = response.bodyAsText()
        // The error check runs before decoding, so a body that parses as an error object yields a
        // failure whatever the HTTP status was.
        val error = getError(responseText)
        if (error != null) {
            Result.fromError(error)
        } else {
            // A body that is neither an error nor the result type throws SerializationException
            // here, which failed maps to entryNotFound.
            Result.success(
                json.decodeFromString<CreateIdVerificationSessionResult>(string = responseText)
            )
        }
    } catch (e: CancellationException) {
        // Cancellation must propagate so the calling coroutine stops; without this clause the
        // Throwable branch below would swallow it into a failed Result.
        throw e
    } catch (e: Throwable) {
        failed(e)
    }

    /**
     * Deletes one session, e.g. id 42 gives the path Idverification/Session/42. The body is read
     * only to look for an error, so any other body, an empty one included, counts as success.
     */
    suspend fun deleteSessionInfo(
        configuration: Configuration,
        token: String,
        id: Long
    ): Result<Unit> = try {
        val requestUrl = UrlBuilder.instance.joinUrl(configuration.url, "Idverification/Session/${id}")

        val engine = getClient()
        val request = HttpRequestBuilder().apply {
            url(requestUrl)
            contentType(ContentType.Application.Json)
            bearerAuth(token)
            method = HttpMethod.Delete
        }

        val response = HttpStatement(request, engine).execute()
        val responseText = response.bodyAsText()
        val error = getError(responseText)
        if (error != null) {
            Result.fromError(error)
        } else {
            Result.success(Unit)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        failed(e)
    }

    suspend fun getSessionInfo(
        configuration: Configuration,
        token: String,
        id: Long
    ): Result<GetIdVerificationSessionResponse> = try {
        // Uses the SessionInfo path, unlike the Session path used for creating and deleting.
        val requestUrl = UrlBuilder.instance.joinUrl(configuration.url, "Idverification/SessionInfo/${id}")

        val engine = getClient()
        val request = HttpRequestBuilder().apply {
            url(requestUrl)
            contentType(ContentType.Application.Json)
            bearerAuth(token)
            method = HttpMethod.Get
        }

        val response = HttpStatement(request, engine).execute()
        val responseText = response.bodyAsText()
        val error = getError(responseText)
        if (error != null) {
            Result.fromError(error)
        } else {
            Result.success(
                json.decodeFromString<GetIdVerificationSessionResponse>(string = responseText)
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        failed(e)
    }

    suspend fun getSessionInfos(
        configuration: Configuration,
        token: String
    ): Result<List<GetIdVerificationSessionResponse>> = try {
        val requestUrl = UrlBuilder.instance.joinUrl(configuration.url, "Idverification/SessionsInfo")

        val engine = getClient()
        val request = HttpRequestBuilder().apply {
            url(requestUrl)
            contentType(ContentType.Application.Json)
            bearerAuth(token)
            method = HttpMethod.Get
        }

        val response = HttpStatement(request, engine).execute()
        val responseText = response.bodyAsText()
        val error = getError(responseText)
        if (error != null) {
            Result.fromError(error)
        } else {
            // The element type is generic, so the list serializer is built explicitly; the body
            // must be a JSON array, and [] gives an empty list.
            Result.success(
                json.decodeFromString(
                    deserializer = ListSerializer(elementSerializer = GetIdVerificationSessionResponse.serializer()),
                    string = responseText
                )
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        failed(e)
    }

    // Reads an error object from the response body; null when there is none or it can't be parsed.
    private fun getError(responseText: String): LibError? = try {
        // Decoding into a nullable type lets a JSON null body give null, and an object whose error
        // field is null also gives null, so the caller goes on to decode the success type.
        json.decodeFromString<ErrorResponse?>(string = responseText)?.error?.let {
            LibError.create(
                code = it.messageId,
                message = it.message
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Any parse failure, such as an empty body or a success body of another shape, means no
        // error rather than a failure.
        null
    }

    // Logs the exception and maps it to a failed result.
    private fun <T : Any> failed(
        error: Throwable
    ): Result<T> = when (error) {
        is ClientRequestException -> {
            // Ktor raises this for 4xx responses and ServerResponseException for 5xx; both
            // subclass ResponseException, so they must stay above that branch to keep their
            // status-based mapping.
            logger.e(throwable = error, tag = ClientRequestExceptionLabel)
            Result.fromError(LibError.fromResponse(error.response.status))
        }
        is ServerResponseException -> {
            logger.e(throwable = error, tag = ServerResponseExceptionLabel)
            Result.fromError(LibError.fromResponse(error.response.status))
        }
        is SocketTimeoutException -> {
            // Ktor's timeout exceptions are IOExceptions, so these three branches must stay above
            // the IOException branch, or a timeout would be reported as NoInternetConnection.
            logger.e(throwable = error, tag = SocketTimeoutExceptionLabel)
            Result.fromError(LibError.create(code = ErrorCode.RequestTimeOut.code))
        }
        is ConnectTimeoutException -> {
            logger.e(throwable = error, tag = ConnectTimeoutExceptionLabel)
            Result.fromError(LibError.create(code = ErrorCode.RequestTimeOut.code))
        }
        is HttpRequestTimeoutException -> {
            logger.e(throwable = error, tag = HttpRequestTimeoutExceptionLabel)
            Result.fromError(LibError.create(code = ErrorCode.RequestTimeOut.code))
        }
        is IOException -> {
            // Any I/O failure not matched above is reported as no connection.
            logger.e(throwable = error, tag = IOExceptionLabel)
            Result.fromError(LibError.create(code = ErrorCode.NoInternetConnection.code))
        }
        is SerializationException -> {
            // Typically reached when a success body does not match the expected type.
            logger.e(throwable = error, tag = SerializationExceptionLabel)
            Result.fromError(LibError.entryNotFound())
        }
        is ResponseException -> {
            logger.e(throwable = error, tag = ResponseExceptionLabel)
            // Only response exceptions not matched above land here; 401 maps to Unauthorized and
            // every other status to entryNotFound.
            if (error.response.status == HttpStatusCode.Unauthorized) {
                Result.fromError(LibError.create(code = ErrorCode.Unauthorized.code))
            } else {
                Result.fromError(LibError.entryNotFound())
            }
        }
        else -> {
            logger.e(throwable = error, tag = OtherExceptionLabel)
            // The exception message is passed on with InternalError, and an exception with no
            // message falls back to entryNotFound.
            error.message?.let {
                Result.fromError<T>(
                    LibError.create(code = ErrorCode.InternalError.code, message = it)
                )
            } ?: Result.fromError(LibError.entryNotFound())
        }
    }
}
