/*
 * Wraps a remote service's profile endpoints in suspend functions that each return a Result
 * instead of throwing. Every function takes the same path: it builds a URL from Configuration,
 * sends one request through the shared client with the access token as a bearer header, and reads
 * the body as text. It then tries to read that body as an error response and decodes the expected
 * type only when no error is found. One fixed chain of catch clauses logs each exception kind and
 * maps it to a LibError. Nothing here keeps state between calls, so the functions can be called in
 * any order.
 */
package personalization.http

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.parameters
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import personalization.api.CanDeleteUserProfileResult
import personalization.api.ChangePasswordRequest
import personalization.api.ChangePasswordResponse
import personalization.api.ChangeSecurityQuestionParameter
import personalization.api.DeleteUserProfileResponse
import personalization.api.LibError
import personalization.api.Profile
import personalization.api.ProfileUpdateResult
import personalization.api.UpdateProfileRequest
import personalization.api.UserStatus
import app.error.ErrorCode
import personalization2.Configuration
import personalization3.ErrorException
import personalization3.UrlBuilder
import personalization3.fromError

/**
 * HTTP calls for the signed-in user's profile. Every call returns a Result and throws only on cancellation:
 * transport, HTTP and decode exceptions are all turned into failed Results carrying a LibError.
 */
object ProfileHttp {

    /**
     * Request data for createUserProfile. When serialized, idToken is written as id_token and
     * provider keeps its name. createUserProfile sends both values as form fields under those same
     * names, not as this JSON object.
     */
    @Serializable
    data class CreateProfileRequestData(
        @SerialName("id_token")
        val idToken: String,
        val provider: String
    )

    /**
     * Returns the current user's first UserStatus entry. The result is built in two stages: the
     * try expression yields either the decoded OData envelope or a failure, and then mapCatching
     * picks the first list element out of that envelope.
     */
    suspend fun getUserStatus(config: Configuration, accessToken: String): Result<UserStatus> {
        val result: Result<ODataResponse<List<UserStatus>>> = try {
            val url = UrlBuilder.joinUrl(config.url, "/TicketShop/OData/UserStatus")

            val response = client.get(url) {
                bearerAuth(accessToken)
            }

            // The body is read once as text so that it can be decoded twice: first as an error
            // response, then as the expected type.
            val rawBody = response.bodyAsText()

            // A body that decodes to an error response is reported as a failure
            when (
                val error = runCatching {
                    // runCatching absorbs any failure of this trial decode and yields null. Only a
                    // body that decodes as ErrorResponse with a non-null error becomes a failure.
                    // A JSON null body, an error field of null, or any body of another shape falls
                    // through to the success decode.
                    json.decodeFromString<ErrorResponse?>(rawBody)?.error
                }.getOrNull()
            ) {
                // If this decode fails, its SerializationException leaves the when and is mapped
                // to LibError.unexpected() by the clause below.
                null -> Result.success(json.decodeFromString<ODataResponse<List<UserStatus>>>(rawBody))
                else -> Result.fromError(
                    LibError(
                        errorCode = error.messageId,
                        apiMessage = error.message
                    )
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown first so that the caller's coroutine really stops. Without
            // this clause, the final Throwable clause would turn it into an ordinary failed
            // Result.
            throw e

        } catch (e: ClientRequestException) {
            // ClientRequestException and ServerResponseException are subclasses of
            // ResponseException, so they must come before that clause. Each passes the HTTP status
            // to LibError.fromResponse; for example, a 404 thrown by the client ends up here with
            // status 404.
            logger.e(e, ClientRequestExceptionLabel)
            Result.fromError(LibError.fromResponse(e.response.status))

        } catch (e: ServerResponseException) {
            logger.e(e, ServerResponseExceptionLabel)
            Result.fromError(LibError.fromResponse(e.response.status))

        } catch (e: SocketTimeoutException) {
            // The three timeout kinds all map to RequestTimeOut. These clauses sit above
            // IOException, which they also extend, so a timeout is not reported as
            // NoInternetConnection.
            logger.e(e, SocketTimeoutExceptionLabel)
            Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

        } catch (e: ConnectTimeoutException) {
            logger.e(e, ConnectTimeoutExceptionLabel)
            Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

        } catch (e: HttpRequestTimeoutException) {
            logger.e(e, HttpRequestTimeoutExceptionLabel)
            Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

        } catch (e: IOException) {
            // Any other IO failure is reported as NoInternetConnection, whatever its real cause
            // was.
            logger.e(e, IOExceptionLabel)
            Result.fromError(LibError.fromCode(ErrorCode.NoInternetConnection.code))

        } catch (e: SerializationException) {
            // Reached only when the success decode fails, because runCatching has already absorbed
            // any failure of the trial error decode.
            logger.e(e, SerializationExceptionLabel)
            Result.fromError(LibError.unexpected())

        } catch (e: ResponseException) {
            // Only ResponseExceptions that are neither client nor server exceptions reach this
            // clause. Among them, a 401 maps to Unauthorized and every other status maps to
            // unexpected.
            logger.e(e, ResponseExceptionLabel)
            Result.fromError(
                when (e.response.status) {
                    HttpStatusCode.Unauthorized -> LibError.fromCode(ErrorCode.Unauthorized.code) // 401
                    else -> LibError.unexpected()
                }
            )

        } catch (e: Throwable) {
            // This is the last resort, so nothing but cancellation escapes as an exception. A message is kept under
            // InternalError; a Throwable without one becomes unexpected.
            logger.e(e, OtherExceptionLabel)
            // For example, an exception whose message is "boom" becomes LibError.create with the
            // InternalError code and the text "boom".
            e.message?.let {
                Result.fromError(LibError.create(ErrorCode.InternalError.code, it))
            } ?: Result.fromError(LibError.unexpected())
        }

        /**
         * mapCatching passes earlier failures through unchanged and turns the thrown
         * ErrorException into a failure. An empty value list therefore yields LibError.notFound().
         * When there are several entries, only the first is kept.
         */
        return result.mapCatching { odataResponse ->
            odataResponse.value.firstOrNull() ?: throw ErrorException(LibError.notFound())
        }
    }

    /**
     * Follows the same two-stage flow as getUserStatus, but for the Profile set. The difference is
     * at the end: an empty list is reported as unexpected, not as not found.
     */
    suspend fun getUserProfile(config: Configuration, accessToken: String): Result<Profile> {
        val result: Result<ODataResponse<List<Profile>>> = try {
            // The query expands the related User with only its Name selected, and also expands
            // User's UserProperty. Each \$ keeps the dollar sign literal so Kotlin does not read
            // it as the start of a string template.
            val url = UrlBuilder.joinUrl(
                config.url,
                "/Identity/OData/UserProfile?\$expand=User(\$select=Name),User(\$expand=UserProperty)"
            )

            val response = client.get(url) {
                bearerAuth(accessToken)
            }

            // As in getUserStatus, the text is kept so that both the error check and the success
            // decode can read it.
            val rawBody = response.bodyAsText()

            // A body that decodes to an error response is reported as a failure
            when (
                val error = runCatching {
                    json.decodeFromString<ErrorResponse?>(rawBody)?.error
                }.getOrNull()
            ) {
                // Decoded into the same ODataResponse envelope used by getUserStatus. A failed
                // decode lands in the SerializationException clause.
                null -> Result.success(json.decodeFromString<ODataResponse<List<Profile>>>(rawBody))
                else -> Result.fromError(
                    LibError(
                        errorCode = error.messageId,
                        apiMessage = error.message
                    )
                )
            }
        } catch (e: CancellationException) {
            // The catch clauses from here on match getUserStatus one for one and map each
            // exception to the same LibError.
            throw e

        } catch (e: ClientRequestException) {
            logger.e(e, ClientRequestExceptionLabel)
            Result.fromError(LibError.fromResponse(e.response.status))

        } catch (e: ServerResponseException) {
            logger.e(e, ServerResponseExceptionLabel)
            Result.fromError(LibError.fromResponse(e.response.status))

        } catch (e: SocketTimeoutException) {
            logger.e(e, SocketTimeoutExceptionLabel)
            Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

        } catch (e: ConnectTimeoutException) {
            logger.e(e, ConnectTimeoutExceptionLabel)
            Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

        } catch (e: HttpRequestTimeoutException) {
            logger.e(e, HttpRequestTimeoutExceptionLabel)
            Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

        } catch (e: IOException) {
            logger.e(e, IOExceptionLabel)
            Result.fromError(LibError.fromCode(ErrorCode.NoInternetConnection.code))

        } catch (e: SerializationException) {
            logger.e(e, SerializationExceptionLabel)
            Result.fromError(LibError.unexpected())

        } catch (e: ResponseException) {
            logger.e(e, ResponseExceptionLabel)
            Result.fromError(
                when (e.response.status) {
                    HttpStatusCode.Unauthorized -> LibError.fromCode(ErrorCode.Unauthorized.code) // 401
                    else -> LibError.unexpected()
                }
            )

        } catch (e: Throwable) {
            logger.e(e, OtherExceptionLabel)
            e.message?.let {
                Result.fromError(LibError.create(ErrorCode.InternalError.code, it))
            } ?: Result.fromError(LibError.unexpected())
        }

        // An empty value list fails with LibError.unexpected(), not with notFound() as in
        // getUserStatus. Otherwise only the first Profile is returned.
        return result.mapCatching { odataResponse ->
            odataResponse.value.firstOrNull() ?: throw ErrorException(LibError.unexpected())
        }
    }

    /**
     * Posts the ChangePasswordRequest as JSON and returns the decoded ChangePasswordResponse.
     * Unlike the two getters, the try is the whole expression body, so its Result is returned
     * directly with no mapping step.
     */
    suspend fun changePassword(
        config: Configuration,
        accessToken: String,
        request: ChangePasswordRequest
    ): Result<ChangePasswordResponse> = try {
        val url = UrlBuilder.joinUrl(config.url, "/Identity/Registry/ChangePassword")

        val response = client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(request)
            bearerAuth(accessToken)
        }

        // Reaching this line means the client did not throw for the status. The body may still
        // describe an error, and the check below catches that case.
        val rawBody = response.bodyAsText()

        // A body that decodes to an error response is reported as a failure
        when (
            val error = runCatching {
                json.decodeFromString<ErrorResponse?>(rawBody)?.error
            }.getOrNull()
        ) {
            // The body must match ChangePasswordResponse. Any other shape raises
            // SerializationException and comes back as LibError.unexpected().
            null -> Result.success(json.decodeFromString<ChangePasswordResponse>(rawBody))
            else -> Result.fromError(
                LibError(
                    errorCode = error.messageId,
                    apiMessage = error.message
                )
            )
        }

    } catch (e: CancellationException) {
        // The clauses below keep the same order and mapping as in getUserStatus. Moving
        // IOException or ResponseException above the narrower clauses would change which error
        // code callers see.
        throw e

    } catch (e: ClientRequestException) {
        logger.e(e, ClientRequestExceptionLabel)
        Result.fromError(LibError.fromResponse(e.response.status))

    } catch (e: ServerResponseException) {
        logger.e(e, ServerResponseExceptionLabel)
        Result.fromError(LibError.fromResponse(e.response.status))

    } catch (e: SocketTimeoutException) {
        logger.e(e, SocketTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: ConnectTimeoutException) {
        logger.e(e, ConnectTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: HttpRequestTimeoutException) {
        logger.e(e, HttpRequestTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: IOException) {
        logger.e(e, IOExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.NoInternetConnection.code))

    } catch (e: SerializationException) {
        logger.e(e, SerializationExceptionLabel)
        Result.fromError(LibError.unexpected())

    } catch (e: ResponseException) {
        logger.e(e, ResponseExceptionLabel)
        Result.fromError(
            when (e.response.status) {
                HttpStatusCode.Unauthorized -> LibError.fromCode(ErrorCode.Unauthorized.code) // 401
                else -> LibError.unexpected()
            }
        )

    } catch (e: Throwable) {
        logger.e(e, OtherExceptionLabel)
        e.message?.let {
            Result.fromError(LibError.create(ErrorCode.InternalError.code, it))
        } ?: Result.fromError(LibError.unexpected())
    }

    /**
     * Creates the profile from an identity token and provider, and returns the Long that the
     * server sends back in the body.
     */
    suspend fun createUserProfile(
        config: Configuration,
        accessToken: String,
        data: CreateProfileRequestData
    ): Result<Long> = try {
        // The form fields use the same names as CreateProfileRequestData's serial names, giving a
        // body of the form id_token=<token>&provider=<provider>.
        val formParameters = parameters {
            append("id_token", data.idToken)
            append("provider", data.provider)
        }
        // The base is createProfileConfig.url when createProfileConfig is set, and config.url
        // otherwise. The path is added by plain concatenation, not through UrlBuilder.joinUrl, so
        // a base that ends in a slash yields a double slash before Identity.
        val url = StringBuilder()
            .append(config.createProfileConfig?.url ?: config.url)
            .append("/Identity/Registry/CreateProfile")
            .toString()
        // submitForm sends the fields URL-encoded as a POST, and the block adds the bearer header
        // to that request.
        val response = client.submitForm(url, formParameters = formParameters) {
            bearerAuth(accessToken)
        }

        val rawBody = response.bodyAsText()

        // A body that decodes to an error response is reported as a failure
        when (
            val error = runCatching {
                json.decodeFromString<ErrorResponse?>(rawBody)?.error
            }.getOrNull()
        ) {
            // The body must be a bare JSON number; for example, 42 decodes to 42L. An object or
            // any other text fails with SerializationException and becomes unexpected.
            null -> Result.success(json.decodeFromString<Long>(rawBody))
            else -> Result.fromError(
                LibError(
                    errorCode = error.messageId,
                    apiMessage = error.message
                )
            )
        }

    } catch (e: CancellationException) {
        throw e

    } catch (e: ClientRequestException) {
        logger.e(e, ClientRequestExceptionLabel)
        // Error mapping is the same as in every other function here; an HTTP status from the
        // client goes through LibError.fromResponse.
        Result.fromError(LibError.fromResponse(e.response.status))

    } catch (e: ServerResponseException) {
        logger.e(e, ServerResponseExceptionLabel)
        Result.fromError(LibError.fromResponse(e.response.status))

    } catch (e: SocketTimeoutException) {
        logger.e(e, SocketTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: ConnectTimeoutException) {
        logger.e(e, ConnectTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: HttpRequestTimeoutException) {
        logger.e(e, HttpRequestTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: IOException) {
        logger.e(e, IOExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.NoInternetConnection.code))

    } catch (e: SerializationException) {
        logger.e(e, SerializationExceptionLabel)
        Result.fromError(LibError.unexpected())

    } catch (e: ResponseException) {
        logger.e(e, ResponseExceptionLabel)
        Result.fromError(
            when (e.response.status) {
                HttpStatusCode.Unauthorized -> LibError.fromCode(ErrorCode.Unauthorized.code) // 401
                else -> LibError.unexpected()
            }
        )

    } catch (e: Throwable) {
        logger.e(e, OtherExceptionLabel)
        e.message?.let {
            Result.fromError(LibError.create(ErrorCode.InternalError.code, it))
        } ?: Result.fromError(LibError.unexpected())
    }

    /**
     * Posts to RefreshProfile and returns a Long decoded from the response. It chooses its base
     * URL the same way createUserProfile does.
     */
    suspend fun refreshProfile(
        config: Configuration,
        accessToken: String
    ): Result<Long> = try {
        // Base and path are joined exactly as in createUserProfile, including the preference for
        // createProfileConfig.url and the plain concatenation.
        val url = StringBuilder()
            .append(config.createProfileConfig?.url ?: config.url)
            .append("/Identity/Registry/RefreshProfile")
            .toString()
        // No content type or body is set, so only the bearer header goes out with this request.
        val response = client.post(url) {
            bearerAuth(accessToken)
        }

        val rawBody = response.bodyAsText()

        // A body that decodes to an error response is reported as a failure
        when (
            val error = runCatching {
                json.decodeFromString<ErrorResponse?>(rawBody)?.error
            }.getOrNull()
        ) {
            // Uses the same bare-number decode as createUserProfile, so the body must hold nothing
            // but a number.
            null -> Result.success(json.decodeFromString<Long>(rawBody))
            else -> Result.fromError(
                LibError(
                    errorCode = error.messageId,
                    apiMessage = error.message
                )
            )
        }

    } catch (e: CancellationException) {
        throw e

    } catch (e: ClientRequestException) {
        logger.e(e, ClientRequestExceptionLabel)
        Result.fromError(LibError.fromResponse(e.response.status))

    } catch (e: ServerResponseException) {
        logger.e(e, ServerResponseExceptionLabel)
        Result.fromError(LibError.fromResponse(e.response.status))

    } catch (e: SocketTimeoutException) {
        logger.e(e, SocketTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: ConnectTimeoutException) {
        logger.e(e, ConnectTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: HttpRequestTimeoutException) {
        logger.e(e, HttpRequestTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: IOException) {
        logger.e(e, IOExceptionLabel)
        // As elsewhere, only IO failures that are not one of the timeout kinds above end up as
        // NoInternetConnection.
        Result.fromError(LibError.fromCode(ErrorCode.NoInternetConnection.code))

    } catch (e: SerializationException) {
        logger.e(e, SerializationExceptionLabel)
        Result.fromError(LibError.unexpected())

    } catch (e: ResponseException) {
        logger.e(e, ResponseExceptionLabel)
        Result.fromError(
            when (e.response.status) {
                HttpStatusCode.Unauthorized -> LibError.fromCode(ErrorCode.Unauthorized.code) // 401
                else -> LibError.unexpected()
            }
        )

    } catch (e: Throwable) {
        logger.e(e, OtherExceptionLabel)
        e.message?.let {
            Result.fromError(LibError.create(ErrorCode.InternalError.code, it))
        } ?: Result.fromError(LibError.unexpected())
    }

    /**
     * Asks the server whether the user with userId can be deleted and returns the decoded
     * CanDeleteUserProfileResult. Note that userId comes before accessToken here, unlike in the
     * other functions.
     */
    suspend fun canDeleteUserProfile(
        config: Configuration,
        userId: Long,
        accessToken: String
    ): Result<CanDeleteUserProfileResult> = try {
        val url = UrlBuilder.joinUrl(config.url, "/Identity/Registry/CanDeleteUser")

        val response = client.post(url) {
            contentType(ContentType.Application.Json)
            // The map becomes a JSON object with a single field; for example, userId 42 is sent as
            // {"UserId":42}.
            setBody(mapOf("UserId" to userId))
            bearerAuth(accessToken)
        }

        val rawBody = response.bodyAsText()

        // A body that decodes to an error response is reported as a failure
        val error = runCatching {
            // This is the same trial error decode as elsewhere, written as a separate val before
            // the when. The behaviour does not change.
            json.decodeFromString<ErrorResponse?>(rawBody)?.error
        }.getOrNull()

        when (error) {
            // A body that is neither an error response nor a CanDeleteUserProfileResult fails with
            // SerializationException and becomes unexpected.
            null -> Result.success(json.decodeFromString<CanDeleteUserProfileResult>(rawBody))
            else -> Result.fromError(
                LibError(
                    errorCode = error.messageId,
                    apiMessage = error.message
                )
            )
        }

    } catch (e: CancellationException) {
        throw e

    } catch (e: ClientRequestException) {
        logger.e(e, ClientRequestExceptionLabel)
        Result.fromError(LibError.fromResponse(e.response.status))

    } catch (e: ServerResponseException) {
        logger.e(e, ServerResponseExceptionLabel)
        Result.fromError(LibError.fromResponse(e.response.status))

    } catch (e: SocketTimeoutException) {
        logger.e(e, SocketTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: ConnectTimeoutException) {
        logger.e(e, ConnectTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: HttpRequestTimeoutException) {
        logger.e(e, HttpRequestTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: IOException) {
        logger.e(e, IOExceptionLabel)
        // Timeouts were already caught above, so only other IO failures reach this
        // NoInternetConnection mapping.
        Result.fromError(LibError.fromCode(ErrorCode.NoInternetConnection.code))

    } catch (e: SerializationException) {
        logger.e(e, SerializationExceptionLabel)
        Result.fromError(LibError.unexpected())

    } catch (e: ResponseException) {
        logger.e(e, ResponseExceptionLabel)
        Result.fromError(
            when (e.response.status) {
                HttpStatusCode.Unauthorized -> LibError.fromCode(ErrorCode.Unauthorized.code) // 401
                else -> LibError.unexpected()
            }
        )

    } catch (e: Throwable) {
        logger.e(e, OtherExceptionLabel)
        e.message?.let {
            Result.fromError(LibError.create(ErrorCode.InternalError.code, it))
        } ?: Result.fromError(LibError.unexpected())
    }

    /**
     * Posts the UpdateProfileRequest as JSON to UpdateProfile and returns the decoded
     * ProfileUpdateResult. It follows changePassword step for step, with different request and
     * response types.
     */
    suspend fun updateProfile(
        config: Configuration,
        accessToken: String,
        request: UpdateProfileRequest
    ): Result<ProfileUpdateResult> = try {
        val url = UrlBuilder.joinUrl(config.url, "/Identity/Registry/UpdateProfile")

        val response = client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(request)
            bearerAuth(accessToken)
        }

        val rawBody = response.bodyAsText()

        // A body that decodes to an error response is reported as a failure
        when (
            val error = runCatching {
                json.decodeFromString<ErrorResponse?>(rawBody)?.error
            }.getOrNull()
        ) {
            // The body must match ProfileUpdateResult; any other shape ends in the
            // SerializationException clause.
            null -> Result.success(json.decodeFromString<ProfileUpdateResult>(rawBody))
            else -> Result.fromError(
                LibError(
                    errorCode = error.messageId,
                    apiMessage = error.message
                )
            )
        }

    } catch (e: CancellationException) {
        throw e

    } catch (e: ClientRequestException) {
        logger.e(e, ClientRequestExceptionLabel)
        Result.fromError(LibError.fromResponse(e.response.status))

    } catch (e: ServerResponseException) {
        logger.e(e, ServerResponseExceptionLabel)
        Result.fromError(LibError.fromResponse(e.response.status))

    } catch (e: SocketTimeoutException) {
        logger.e(e, SocketTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: ConnectTimeoutException) {
        logger.e(e, ConnectTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: HttpRequestTimeoutException) {
        logger.e(e, HttpRequestTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: IOException) {
        logger.e(e, IOExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.NoInternetConnection.code))

    } catch (e: SerializationException) {
        logger.e(e, SerializationExceptionLabel)
        Result.fromError(LibError.unexpected())

    } catch (e: ResponseException) {
        logger.e(e, ResponseExceptionLabel)
        Result.fromError(
            when (e.response.status) {
                HttpStatusCode.Unauthorized -> LibError.fromCode(ErrorCode.Unauthorized.code) // 401
                else -> LibError.unexpected()
            }
        )

    } catch (e: Throwable) {
        logger.e(e, OtherExceptionLabel)
        e.message?.let {
            Result.fromError(LibError.create(ErrorCode.InternalError.code, it))
        } ?: Result.fromError(LibError.unexpected())
    }

    /**
     * Patches the user's UserProperty entity with the given parameter and returns Unit on success.
     * The response body is only checked for an error and is otherwise ignored.
     */
    suspend fun changeSecurityQuestion(
        config: Configuration,
        accessToken: String,
        userId: String,
        parameter: ChangeSecurityQuestionParameter
    ): Result<Unit> = try {
        // The key is written as an OData Int64 literal by appending L; for example, userId "15"
        // gives UserProperty(15L). userId is inserted unchanged and is not checked here.
        val url = UrlBuilder.joinUrl(config.url, "/Identity/OData/UserProperty(${userId}L)")

        // PATCH sends only the fields held in parameter, and the same bearer header as in every
        // other call.
        val response = client.patch(url) {
            contentType(ContentType.Application.Json)
            setBody(parameter)
            bearerAuth(accessToken)
        }

        val rawBody = response.bodyAsText()

        // A body that decodes to an error response is reported as a failure
        when (
            val error = runCatching {
                json.decodeFromString<ErrorResponse?>(rawBody)?.error
            }.getOrNull()
        ) {
            // No success type is decoded, so an empty or unrelated body still counts as success.
            // On this path a SerializationException cannot arise from the body.
            null -> Result.success(Unit)
            else -> Result.fromError(
                LibError(
                    errorCode = error.messageId,
                    apiMessage = error.message
                )
            )
        }

    } catch (e: CancellationException) {
        throw e

    } catch (e: ClientRequestException) {
        logger.e(e, ClientRequestExceptionLabel)
        Result.fromError(LibError.fromResponse(e.response.status))

    } catch (e: ServerResponseException) {
        logger.e(e, ServerResponseExceptionLabel)
        Result.fromError(LibError.fromResponse(e.response.status))

    } catch (e: SocketTimeoutException) {
        logger.e(e, SocketTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: ConnectTimeoutException) {
        logger.e(e, ConnectTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: HttpRequestTimeoutException) {
        logger.e(e, HttpRequestTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: IOException) {
        logger.e(e, IOExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.NoInternetConnection.code))

    } catch (e: SerializationException) {
        logger.e(e, SerializationExceptionLabel)
        Result.fromError(LibError.unexpected())

    } catch (e: ResponseException) {
        logger.e(e, ResponseExceptionLabel)
        Result.fromError(
            when (e.response.status) {
                HttpStatusCode.Unauthorized -> LibError.fromCode(ErrorCode.Unauthorized.code) // 401
                else -> LibError.unexpected()
            }
        )

    } catch (e: Throwable) {
        logger.e(e, OtherExceptionLabel)
        e.message?.let {
            Result.fromError(LibError.create(ErrorCode.InternalError.code, it))
        } ?: Result.fromError(LibError.unexpected())
    }

    /**
     * Sends name, password and the configured client value to Delete, and returns the decoded
     * DeleteUserProfileResponse.
     */
    suspend fun deleteUserProfile(
        config: Configuration,
        accessToken: String,
        name: String,
        password: String
    ): Result<DeleteUserProfileResponse> = try {
        // The same joinUrl base as the other Registry calls, not the createProfileConfig base.
        val url = UrlBuilder.joinUrl(config.url, "/Identity/Registry/Delete")

        val response = client.post(url) {
            contentType(ContentType.Application.Json)
            // client is taken from config.client, not from the caller.
            setBody(
                Payload(
                    name = name,
                    password = password,
                    client = config.client
                )
            )
            bearerAuth(accessToken)
        }

        val rawBody = response.bodyAsText()

        // A body that decodes to an error response is reported as a failure
        val error = runCatching {
            // Uses the same trial decode as canDeleteUserProfile, with the error held in a val
            // before the when.
            json.decodeFromString<ErrorResponse?>(rawBody)?.error
        }.getOrNull()

        when (error) {
            // A body that is neither an error response nor a DeleteUserProfileResponse becomes
            // LibError.unexpected().
            null -> Result.success(json.decodeFromString<DeleteUserProfileResponse>(rawBody))
            else -> Result.fromError(
                LibError(
                    errorCode = error.messageId,
                    apiMessage = error.message
                )
            )
        }

    } catch (e: CancellationException) {
        throw e

    } catch (e: ClientRequestException) {
        logger.e(e, ClientRequestExceptionLabel)
        Result.fromError(LibError.fromResponse(e.response.status))

    } catch (e: ServerResponseException) {
        logger.e(e, ServerResponseExceptionLabel)
        Result.fromError(LibError.fromResponse(e.response.status))

    } catch (e: SocketTimeoutException) {
        logger.e(e, SocketTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: ConnectTimeoutException) {
        logger.e(e, ConnectTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: HttpRequestTimeoutException) {
        logger.e(e, HttpRequestTimeoutExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.RequestTimeOut.code))

    } catch (e: IOException) {
        logger.e(e, IOExceptionLabel)
        Result.fromError(LibError.fromCode(ErrorCode.NoInternetConnection.code))

    } catch (e: SerializationException) {
        logger.e(e, SerializationExceptionLabel)
        Result.fromError(LibError.unexpected())

    } catch (e: ResponseException) {
        logger.e(e, ResponseExceptionLabel)
        Result.fromError(
            when (e.response.status) {
                // A 401 maps to Unauthorized only when it arrives as a plain ResponseException. A
                // 401 raised as ClientRequestException was already mapped by fromResponse above.
                HttpStatusCode.Unauthorized -> LibError.fromCode(ErrorCode.Unauthorized.code) // 401
                else -> LibError.unexpected()
            }
        )

    } catch (e: Throwable) {
        // This final fallback, as in every function here, keeps the Throwable's message under
        // InternalError and uses unexpected when there is no message.
        logger.e(e, OtherExceptionLabel)
        e.message?.let {
            Result.fromError(LibError.create(ErrorCode.InternalError.code, it))
        } ?: Result.fromError(LibError.unexpected())
    }

}
