/*
 * Talks to the payment backend over HTTP with one Ktor client and turns each call into a Result.
 * Each repository method sends a GET or POST under baseUrl with the caller's token as bearer auth.
 * POSTs also send a JSON body converted from the request. The JSON reply is decoded into a
 * response type, and a reply carrying a non-null status becomes a PaymentError. Thrown exceptions
 * are sorted into timeout, connectivity, serialization, HTTP-status and internal errors, and the
 * raw Result is then passed to a mapper for the repository's response type.
 */
package app.payment.backend

import app.device.DeviceInfo
import app.device.Environment
import app.logging.Logger
import app.logging.LoggerFactory
import app.payment.ConfirmProviderRequest
import app.payment.ConfirmProviderResponse
import app.payment.DeletePaymethodIdRequest
import app.payment.DeletePaymethodIdResponse
import app.payment.FavourPaymentMethodRequest
import app.payment.FavourPaymentMethodResponse
import app.payment.PaymentInfoRequest
import app.payment.PaymentInfoResponse
import app.payment.PaymentProviderResponse
import app.payment.PaymentRepository
import app.payment.ReactivateProviderRequest
import app.payment.ReactivateProviderResponse
import app.payment.TokenizeRequest
import app.payment.TokenizeResponse
import app.payment.UpdateProviderRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.Logger as KtorLogger
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.userAgent
import io.ktor.serialization.kotlinx.json.json
import payment.PaymentError
import payment.failure
import payment.JsonConfig.prettyJson
import payment.http.BaseResponse
import payment.http.Customer
import payment.http.CustomerPaymentInfo
import payment.http.CustomerTokenize
import payment.http.FavourPaymentMethod
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.serialization.SerializationException

/**
 * Implements PaymentRepository over HTTP. Every method returns a Result and rethrows only coroutine cancellation:
 * transport failures, HTTP error statuses and error statuses inside a successful body all become a
 * PaymentError failure.
 */
internal class HTTPBackend(
    private val baseUrl: String,
    context: Environment
) : PaymentRepository {
    /**
     * Built on first access and then reused. The Logging plugin below sends every message through
     * it at info level.
     */
    val logger: Logger by lazy { LoggerFactory.getLogger("Payment") }

    /**
     * One client is shared by all seven methods of this instance, so its plugins and default
     * headers apply to every call.
     */
    private val client = HttpClient {
        // With expectSuccess, a 4xx reply throws ClientRequestException and a 5xx throws
        // ServerResponseException before body() runs, so a body is decoded only for a successful
        // status.
        expectSuccess = true
        // A 3xx that is left unfollowed raises RedirectResponseException. None of the specific
        // catches match it, so it ends in the catch-all as internalError.
        followRedirects = true
        install(Logging) {
            logger = object : KtorLogger {
                override fun log(message: String) {
                    // Qualified with this@HTTPBackend because inside this block the bare name
                    // logger refers to the plugin's own logger setting, not the class field.
                    this@HTTPBackend.logger.i { message }
                }
            }
            // HEADERS writes the headers of every request and response through logger.i, without bodies.
            level = LogLevel.HEADERS
            // Keeps bearer tokens out of the log output.
            sanitizeHeader { header -> header == HttpHeaders.Authorization }
        }
        // Encodes setBody objects and decodes replies as JSON with the shared prettyJson settings,
        // so a reply that does not fit the target type fails inside body().
        install(ContentNegotiation) {
            json(prettyJson)
        }
        // Ktor runs this block for each request and adds its headers to that request.
        defaultRequest {
            headers {
                // The constructor's context is kept only by this lambda. It gives DeviceInfo the
                // packageName and appVersion placed after the fixed prefix of the User-Agent.
                with(DeviceInfo(context)) {
                    userAgent("org.example.sdk/0.0.11 $packageName/$appVersion")
                }
                // Qualified so the header is appended to the defaultRequest builder's headers,
                // which means every request carries it.
                this@defaultRequest.headers.append("x-belteria-api", "2.0")
            }
        }
    }

    /**
     * Sends no body. For example, a 2xx reply whose JSON holds a status with messageId and message
     * becomes Result.failure(PaymentError(messageId, message)). A reply without status becomes a
     * success that mapBasketResult then converts.
     */
    override suspend fun customerPaymentInfo(request: PaymentInfoRequest): Result<PaymentInfoResponse> {
        val result: Result<CustomerPaymentInfo.Response> = try {
            val response: CustomerPaymentInfo.Response =
                client.get("$baseUrl/Payment/Customer/PaymentInfosV2") {
                    bearerAuth(request.token)
                }.body()
            // A successful HTTP response may still carry an error status from the backend.
            val status = response.status
            // The error id and text come straight from the status object. The HTTP code plays no
            // part here because the request itself succeeded.
            if (status != null) {
                Result.failure(
                    PaymentError(
                        status.messageId,
                        status.message
                    )
                )
            } else {
                Result.success(response)
            }
        } catch (t: TimeoutCancellationException) {
            // Must stay above the CancellationException catch. TimeoutCancellationException is a
            // subclass of it, so with the order swapped a timeout would be rethrown instead of
            // returned as requestTimedOut.
            Result.failure(PaymentError.requestTimedOut().withTag(t.message))
        } catch (t: IOException) {
            // Connection and socket failures that reach here as IOException are all reported as
            // noInternet, tagged with the exception message.
            Result.failure(PaymentError.noInternet().withTag(t.message))
        } catch (t: SerializationException) {
            // Raised when the reply does not decode into the response type. The tag keeps the
            // parser's message.
            Result.failure(PaymentError.serializationError().withTag(t.message))
        } catch (t: ClientRequestException) {
            // A 4xx reply. Only its HTTP status is kept, and any error body the server sent is not
            // read.
            Result.failure(PaymentError.fromResponse(t.response.status))
        } catch (t: ServerResponseException) {
            // A 5xx reply, turned into an error the same way through fromResponse.
            Result.failure(PaymentError.fromResponse(t.response.status))
        } catch (t: CancellationException) {
            // Rethrown so a cancelled coroutine actually stops. Returning it as a failure would
            // let the caller carry on after cancellation.
            throw t
        } catch (t: Throwable) {
            // Catch-all so nothing else escapes as an exception. withTag gets t.message, which may be
            // null.
            Result.failure(PaymentError.internalError().withTag(t.message))
        }
        // Success and failure both pass through the mapper. The Any? receiver lets one mapper
        // signature take every decoded response type.
        return result.mapBasketResult()
    }

    /**
     * Sends the converted request to the Update path of the named provider, with providerName
     * inserted into the path as given.
     */
    override suspend fun updateProvider(request: UpdateProviderRequest): Result<PaymentProviderResponse> {
        val result: Result<Customer.Update.Response> = try {
            val response: Customer.Update.Response =
                client.post("$baseUrl/Payment/Customer/Update/${request.providerName}") {
                    contentType(ContentType.Application.Json)
                    bearerAuth(request.token)
                    // toOrderModel builds the object that ContentNegotiation encodes as the JSON
                    // body.
                    setBody(request.toOrderModel())
                }.body()
            // The as? cast gives null when the decoded type is not a BaseResponse, and in that
            // case the reply is always treated as a success.
            val status = (response as? BaseResponse)?.status
            if (status != null) {
                Result.failure(
                    PaymentError(
                        status.messageId,
                        status.message
                    )
                )
            } else {
                Result.success(response)
            }
        } catch (t: TimeoutCancellationException) {
            Result.failure(PaymentError.requestTimedOut().withTag(t.message))
        } catch (t: IOException) {
            Result.failure(PaymentError.noInternet().withTag(t.message))
        } catch (t: SerializationException) {
            Result.failure(PaymentError.serializationError().withTag(t.message))
        } catch (t: ClientRequestException) {
            Result.failure(PaymentError.fromResponse(t.response.status))
        } catch (t: ServerResponseException) {
            Result.failure(PaymentError.fromResponse(t.response.status))
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Result.failure(PaymentError.internalError().withTag(t.message))
        }
        // Converts the Update response into the repository's PaymentProviderResponse result.
        return result.mapReceiptResult()
    }

    /**
     * A GET with the provider name in the path and a JSON content type but no body. The token
     * travels only in the Authorization header, which the logger masks.
     */
    override suspend fun customerTokenize(request: TokenizeRequest): Result<TokenizeResponse> {
        val result: Result<CustomerTokenize.Response> = try {
            val response: CustomerTokenize.Response =
                client.get("$baseUrl/Payment/Customer/Tokenize/${request.providerName}") {
                    contentType(ContentType.Application.Json)
                    bearerAuth(request.token)
                }.body()
            // Same status rule as the other calls: a decoded status turns an HTTP success into a
            // PaymentError.
            val status = (response as? BaseResponse)?.status
            if (status != null) {
                Result.failure(
                    PaymentError(
                        status.messageId,
                        status.message
                    )
                )
            } else {
                Result.success(response)
            }
        } catch (t: TimeoutCancellationException) {
            Result.failure(PaymentError.requestTimedOut().withTag(t.message))
        } catch (t: IOException) {
            Result.failure(PaymentError.noInternet().withTag(t.message))
        } catch (t: SerializationException) {
            Result.failure(PaymentError.serializationError().withTag(t.message))
        } catch (t: ClientRequestException) {
            Result.failure(PaymentError.fromResponse(t.response.status))
        } catch (t: ServerResponseException) {
            Result.failure(PaymentError.fromResponse(t.response.status))
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Result.failure(PaymentError.internalError().withTag(t.message))
        }
        // Converts the Tokenize response into the repository's TokenizeResponse result.
        return result.mapCardResult()
    }

    /**
     * Posts toPaymentInfo() of the request to the Confirm path of the named provider. The status
     * check and catch order then decide success or failure, as in the calls above.
     */
    override suspend fun confirmProvider(request: ConfirmProviderRequest): Result<ConfirmProviderResponse> {
        val result: Result<Customer.Confirm.Response> = try {
            val response: Customer.Confirm.Response =
                client.post("$baseUrl/Payment/Customer/Confirm/${request.providerName}") {
                    contentType(ContentType.Application.Json)
                    bearerAuth(request.token)
                    setBody(request.toPaymentInfo())
                }.body()
            val status = (response as? BaseResponse)?.status
            if (status != null) {
                Result.failure(
                    PaymentError(
                        status.messageId,
                        status.message
                    )
                )
            } else {
                Result.success(response)
            }
        } catch (t: TimeoutCancellationException) {
            Result.failure(PaymentError.requestTimedOut().withTag(t.message))
        } catch (t: IOException) {
            Result.failure(PaymentError.noInternet().withTag(t.message))
        } catch (t: SerializationException) {
            Result.failure(PaymentError.serializationError().withTag(t.message))
        } catch (t: ClientRequestException) {
            Result.failure(PaymentError.fromResponse(t.response.status))
        } catch (t: ServerResponseException) {
            Result.failure(PaymentError.fromResponse(t.response.status))
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Result.failure(PaymentError.internalError().withTag(t.message))
        }
        // Converts the Confirm response into the repository's ConfirmProviderResponse result.
        return result.mapPaymentInfoResult()
    }

    /**
     * Same flow as confirmProvider, but with the Reactivate path and a toCardModel() body.
     */
    override suspend fun reactivateProvider(request: ReactivateProviderRequest): Result<ReactivateProviderResponse> {
        val result: Result<Customer.Reactivate.Response> = try {
            val response: Customer.Reactivate.Response =
                client.post("$baseUrl/Payment/Customer/Reactivate/${request.providerName}") {
                    contentType(ContentType.Application.Json)
                    bearerAuth(request.token)
                    setBody(request.toCardModel())
                }.body()

            val status = (response as? BaseResponse)?.status
            if (status != null) {
                Result.failure(
                    PaymentError(
                        status.messageId,
                        status.message
                    )
                )
            } else {
                Result.success(response)
            }
        } catch (t: TimeoutCancellationException) {
            Result.failure(PaymentError.requestTimedOut().withTag(t.message))
        } catch (t: IOException) {
            Result.failure(PaymentError.noInternet().withTag(t.message))
        } catch (t: SerializationException) {
            Result.failure(PaymentError.serializationError().withTag(t.message))
        } catch (t: ClientRequestException) {
            Result.failure(PaymentError.fromResponse(t.response.status))
        } catch (t: ServerResponseException) {
            Result.failure(PaymentError.fromResponse(t.response.status))
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Result.failure(PaymentError.internalError().withTag(t.message))
        }
        // Converts the Reactivate response into the repository's ReactivateProviderResponse
        // result.
        return result.mapOrderResult()
    }

    /**
     * One of the two POSTs with a fixed path. What gets deleted is carried only by the
     * toTokenModel() body.
     */
    override suspend fun deletePaymethodId(request: DeletePaymethodIdRequest): Result<DeletePaymethodIdResponse> {
        val result: Result<Customer.DeletePaymethodId.Response> = try {
            val response: Customer.DeletePaymethodId.Response =
                client.post("$baseUrl/Payment/Customer/DeletePaymethodId") {
                    contentType(ContentType.Application.Json)
                    bearerAuth(request.token)
                    setBody(request.toTokenModel())
                }.body()
            val status = (response as? BaseResponse)?.status
            if (status != null) {
                Result.failure(
                    PaymentError(
                        status.messageId,
                        status.message
                    )
                )
            } else {
                Result.success(response)
            }
        } catch (t: TimeoutCancellationException) {
            Result.failure(PaymentError.requestTimedOut().withTag(t.message))
        } catch (t: IOException) {
            Result.failure(PaymentError.noInternet().withTag(t.message))
        } catch (t: SerializationException) {
            Result.failure(PaymentError.serializationError().withTag(t.message))
        } catch (t: ClientRequestException) {
            Result.failure(PaymentError.fromResponse(t.response.status))
        } catch (t: ServerResponseException) {
            Result.failure(PaymentError.fromResponse(t.response.status))
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Result.failure(PaymentError.internalError().withTag(t.message))
        }
        // Converts the delete response into the repository's DeletePaymethodIdResponse result.
        return result.mapTokenResult()
    }

    /**
     * Posts the toBasketItemModel() body to the fixed FavourPaymethod path.
     */
    override suspend fun favourPaymentMethod(request: FavourPaymentMethodRequest): Result<FavourPaymentMethodResponse> {
        val result: Result<FavourPaymentMethod.Response> = try {
            val response: FavourPaymentMethod.Response =
                client.post("$baseUrl/Payment/Customer/FavourPaymethod") {
                    contentType(ContentType.Application.Json)
                    bearerAuth(request.token)
                    setBody(request.toBasketItemModel())
                }.body()
            // Read without the BaseResponse cast, so here the status comes from the
            // FavourPaymentMethod response type itself.
            val status = response.status
            if (status != null) {
                Result.failure(
                    PaymentError(
                        status.messageId,
                        status.message
                    )
                )
            } else {
                Result.success(response)
            }
        } catch (t: TimeoutCancellationException) {
            Result.failure(PaymentError.requestTimedOut().withTag(t.message))
        } catch (t: IOException) {
            Result.failure(PaymentError.noInternet().withTag(t.message))
        } catch (t: SerializationException) {
            Result.failure(PaymentError.serializationError().withTag(t.message))
        } catch (t: ClientRequestException) {
            Result.failure(PaymentError.fromResponse(t.response.status))
        } catch (t: ServerResponseException) {
            Result.failure(PaymentError.fromResponse(t.response.status))
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Result.failure(PaymentError.internalError().withTag(t.message))
        }
        // Converts the favour response into the repository's FavourPaymentMethodResponse result.
        return result.mapBooleanResult()
    }

}

/** The extension forms the backend calls its mappers in. */
private fun Result<Any?>.mapBasketResult() = mapBasketResult(this)
/**
 * Each extension passes its receiver to the top-level function of the same name. The call resolves
 * to that one-argument function rather than back to the extension, so it does not recurse.
 */
private fun Result<Any?>.mapReceiptResult() = mapReceiptResult(this)
private fun Result<Any?>.mapCardResult() = mapCardResult(this)
private fun Result<Any?>.mapPaymentInfoResult() = mapPaymentInfoResult(this)
private fun Result<Any?>.mapOrderResult() = mapOrderResult(this)
private fun Result<Any?>.mapTokenResult() = mapTokenResult(this)
private fun Result<Any?>.mapBooleanResult() = mapBooleanResult(this)

/** The name the repository builds the backend under. */
internal typealias HttpPaymentBackend = HTTPBackend
