/*
 * Sends every shop request along one path. A public method joins a base URL and an endpoint path
 * with UrlBuilder.buildUrl and passes the result to post or get. These give call a request to send
 * on the shared HttpClientHolder client, and call decodes the body into the type named at the call
 * site. All requests share that client and its logger, and the object keeps no state of its own,
 * so calls need no order. Only refreshDeviceId and the two homezone changes look inside a decoded
 * body and turn a refusal there into a failure.
 */
package ticketing.http

import app.homezone.HomeZone
import app.payment3.ActivateTicketPayload
import app.payment3.ActivateTicketResponse
import app.payment3.CancelSubscriptionPayload
import app.payment3.CancelSubscriptionResponse
import app.payment3.CheckDeleteDependenciesResponse
import app.payment3.CiBoOrderResponse
import app.payment3.ConfirmGuestOrderPayload
import app.payment3.CreateCiBoOrderPayload
import app.payment3.CreateOrderResultResponse
import app.payment3.DetailOrderPayload
import app.payment3.ListOrdersResponse
import app.payment3.ListOrdersV2Payload
import app.payment3.OrderModifiedPayload
import app.payment3.OrderModifiedResponse
import app.payment3.OrderPayload
import app.payment3.OrderResponse
import app.payment3.PaymentInfoResponse
import app.payment3.PdfInvoiceRequestPayload
import app.payment3.PdfInvoiceResponse
import app.payment3.PriceDetailOrderPayload
import app.payment3.PriceDetailOrderResponse
import app.payment3.QRCodeRequestPayload
import app.payment3.QrCodeResponse
import app.payment3.QuotaTicketResponse
import app.payment3.RefreshDeviceIdPayload
import app.payment3.RefreshDeviceIdResponse
import app.payment3.SubscriptionContractEndPayload
import app.payment3.SubscriptionContractEndResponse
import app.payment3.SubscriptionInfoPayload
import app.payment3.SubscriptionInfoResponse
import app.payment3.ValidateGuestOrderResponse
import app.payment3.ValidateOrderPayload
import app.payment3.VoucherStatusPayload
import app.payment3.VoucherStatusResponse
import app.ticketing.api.PaymentMethod
import homezone.model.AddHomezonePayload
import homezone.model.AddHomezoneResponse
import homezone.model.DisableHomezonePayload
import homezone.model.DisableHomezoneResponse
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import ticketing.error.TicketingError
import ticketing.error.TicketingException
import ticketing.error.failure
import ticketing.error.fromThrowable
import ticketing.shop.BestPriceResult
import ticketing.shop.CreateOrderResultPayload
import ticketing.shop.OrderResult
import kotlin.coroutines.cancellation.CancellationException

/**
 * The ticket shop's calls. A body that carries the server's `Error` is handed back as a success, so the
 * provider can read the error and the data beside it (-1023, -1012); transport, status and decoding
 * failures become a failure with a [TicketingError].
 */
object TicketShopModule {

    /**
     * The function is inline and reified so that body<T>() knows the target type at run time.
     * Sending and decoding both run inside runCatching, so an exception from either is caught in
     * this one place.
     */
    private suspend inline fun <reified T> call(send: () -> HttpResponse): Result<T> = runCatching {
        // On success, runCatching holds a Result<T> inside its own Result; getOrElse unwraps it,
        // so both branches give a plain Result<T>.
        Result.success(send().body<T>())
    }.getOrElse { throwable ->
        if (throwable is CancellationException) throw throwable
        // Cancellation is rethrown just above so that a cancelled coroutine stops instead of
        // getting a failure. Every other throwable is logged here and then turned into a
        // TicketingError.
        HttpClientHolder.logger.e(throwable, EmptyStringSupplier)
        Result.failure(TicketingError.fromThrowable(throwable))
    }

    /**
     * block is crossinline because it is called inside the request-builder lambda, not directly.
     * It runs after the defaults, so a caller can add query parameters or replace a header.
     */
    private suspend inline fun <reified T> post(
        url: String,
        accessToken: String?,
        body: Any,
        crossinline block: HttpRequestBuilder.() -> Unit = {},
    ): Result<T> = call {
        HttpClientHolder.httpClient.post(url) {
            // A null token adds no Authorization header at all; the guest order calls pass null.
            accessToken?.let { bearerAuth(it) }
            contentType(ContentType.Application.Json)
            // body is typed Any, so payload classes and the plain map of requestBestPrice go
            // through the same call; each is declared as JSON just above.
            setBody(body)
            block()
        }
    }

    /**
     * Unlike post, get sends no body and no content type; only the optional bearer token is added.
     */
    private suspend inline fun <reified T> get(url: String, accessToken: String?): Result<T> = call {
        HttpClientHolder.httpClient.get(url) { accessToken?.let { bearerAuth(it) } }
    }

    /**
     * Like most calls below, the decoded response is returned as it is, and any error field in its
     * body is left for the caller to read.
     */
    suspend fun requestListOrdersV2(payload: ListOrdersV2Payload, accessToken: String, shopUrl: String) =
        post<ListOrdersResponse>(UrlBuilder.buildUrl(shopUrl, "ListOrdersV2"), accessToken, payload)

    /**
     * auth is the same bearer token that the other methods call accessToken.
     */
    suspend fun requestOrdersModified(payload: OrderModifiedPayload, auth: String, shopUrl: String) =
        post<OrderModifiedResponse>(UrlBuilder.buildUrl(shopUrl, "OrdersModified"), auth, payload)

    /**
     * Uses the same response type as createGuestOrder, but with the bearer token and without query
     * parameters.
     */
    suspend fun createOrder(payload: OrderPayload, accessToken: String, shopUrl: String) =
        post<OrderResponse>(UrlBuilder.buildUrl(shopUrl, "CreateOrder"), accessToken, payload)

    /** Guest orders go without a token; the payment provider and pay method travel as query parameters. */
    suspend fun createGuestOrder(payload: OrderPayload, paymentMethod: PaymentMethod, payMethod: Int, shopUrl: String) =
        post<OrderResponse>(UrlBuilder.buildUrl(shopUrl, "CreateGuestOrder"), null, payload) {
            // These are added in the block, so they go on the URL as query parameters while the
            // payload stays in the JSON body.
            parameter("paymentProvider", paymentMethod.name)
            parameter("payMethod", payMethod)
        }

    /**
     * Sent without a token, as createGuestOrder and confirmGuestOrder are.
     */
    suspend fun validateGuestOrder(payload: ValidateOrderPayload, shopUrl: String) =
        post<ValidateGuestOrderResponse>(UrlBuilder.buildUrl(shopUrl, "ValidateGuestOrder"), null, payload)

    /**
     * Internal, unlike validateGuestOrder; it decodes into the same OrderResponse as createOrder.
     */
    internal suspend fun confirmGuestOrder(payload: ConfirmGuestOrderPayload, shopUrl: String) =
        post<OrderResponse>(UrlBuilder.buildUrl(shopUrl, "ConfirmGuestOrder"), null, payload)

    suspend fun createOrderResult(payload: CreateOrderResultPayload, accessToken: String, shopUrl: String) =
        post<CreateOrderResultResponse>(UrlBuilder.buildUrl(shopUrl, "CreateOrderResult"), accessToken, payload)

    internal suspend fun createCiBoOrder(payload: CreateCiBoOrderPayload, accessToken: String, shopUrl: String) =
        post<CiBoOrderResponse>(UrlBuilder.buildUrl(shopUrl, "CreateCiBoOrder"), accessToken, payload)

    /**
     * Decodes into OrderResult from the shop package rather than a response class from the payment
     * package.
     */
    suspend fun getDetailOrder(payload: DetailOrderPayload, accessToken: String, shopUrl: String) =
        post<OrderResult>(UrlBuilder.buildUrl(shopUrl, "DetailOrder"), accessToken, payload)

    suspend fun requestQRCode(payload: QRCodeRequestPayload, accessToken: String, shopUrl: String) =
        post<QrCodeResponse>(UrlBuilder.buildUrl(shopUrl, "QRCode"), accessToken, payload)

    /**
     * Takes its payload last, unlike the other calls. A failure from post passes through
     * unchanged. A decoded body whose error is set becomes a failure whose exception holds
     * TicketingError(messageId, message). A body without an error becomes Unit, and the rest of
     * the response is dropped.
     */
    internal suspend fun refreshDeviceId(accessToken: String, shopUrl: String, payload: RefreshDeviceIdPayload): Result<Unit> =
        post<RefreshDeviceIdResponse>(UrlBuilder.buildUrl(shopUrl, "RefreshDeviceId"), accessToken, payload)
            .mapCatching { response -> response.error?.let { throw TicketingException(TicketingError(it.messageId, it.message)) }; Unit }

    /** The shop answers for the account that [accessToken] belongs to. */
    suspend fun requestCheckDeleteDependencies(accessToken: String, shopUrl: String) =
        get<CheckDeleteDependenciesResponse>(UrlBuilder.buildUrl(shopUrl, "CheckDeleteDependencies"), accessToken)

    suspend fun requestPriceDetailOrder(payload: PriceDetailOrderPayload, accessToken: String, shopUrl: String) =
        post<PriceDetailOrderResponse>(UrlBuilder.buildUrl(shopUrl, "PriceDetailOrder"), accessToken, payload)

    /**
     * There is no payload class: the map is sent as a JSON object with the one key OrderId, so
     * orderId "A1" sends {"OrderId":"A1"}.
     */
    suspend fun requestBestPrice(orderId: String, accessToken: String, shopUrl: String) =
        post<BestPriceResult>(UrlBuilder.buildUrl(shopUrl, "BestPrice"), accessToken, mapOf("OrderId" to orderId))

    /**
     * baseUrl takes the place of shopUrl; the path is joined to it in the same way.
     */
    suspend fun requestPdfInvoice(payload: PdfInvoiceRequestPayload, accessToken: String, baseUrl: String) =
        post<PdfInvoiceResponse>(UrlBuilder.buildUrl(baseUrl, "PdfInvoice"), accessToken, payload)

    suspend fun requestPaymentInfo(accessToken: String, baseUrl: String) =
        get<PaymentInfoResponse>(UrlBuilder.buildUrl(baseUrl, "PaymentInfo"), accessToken)

    suspend fun requestQuotaTicketInfo(accessToken: String, shopUrl: String) =
        get<QuotaTicketResponse>(UrlBuilder.buildUrl(shopUrl, "QuotaTicket"), accessToken)

    internal suspend fun requestSubscriptionInfo(payload: SubscriptionInfoPayload, accessToken: String, shopUrl: String) =
        post<SubscriptionInfoResponse>(UrlBuilder.buildUrl(shopUrl, "SubscriptionInfo"), accessToken, payload)

    internal suspend fun requestSubscriptionContractEnd(payload: SubscriptionContractEndPayload, accessToken: String, shopUrl: String) =
        post<SubscriptionContractEndResponse>(UrlBuilder.buildUrl(shopUrl, "SubscriptionContractEnd"), accessToken, payload)

    suspend fun cancelSubscription(payload: CancelSubscriptionPayload, accessToken: String, shopUrl: String) =
        post<CancelSubscriptionResponse>(UrlBuilder.buildUrl(shopUrl, "CancelSubscription"), accessToken, payload)

    suspend fun activateTicket(payload: ActivateTicketPayload, accessToken: String, shopUrl: String) =
        post<ActivateTicketResponse>(UrlBuilder.buildUrl(shopUrl, "ActivateTicket"), accessToken, payload)

    /**
     * voucherUrl is a separate base URL, so voucher checks need not go to the shop's address.
     */
    suspend fun checkVoucherStatus(payload: VoucherStatusPayload, accessToken: String, voucherUrl: String) =
        post<VoucherStatusResponse>(UrlBuilder.buildUrl(voucherUrl, "VoucherStatus"), accessToken, payload)

    /** A homezone change the shop refuses (`Success` false) is a failure with its code and message. */
    suspend fun addMyHomezone(homezoneId: String, shopUrl: String, accessToken: String): Result<AddHomezoneResponse> =
        post<AddHomezoneResponse>(UrlBuilder.buildUrl(shopUrl, "Homezones/AddHomezone"), accessToken, AddHomezonePayload(homezoneId))
            .mapCatching { if (it.success) it else throw TicketingException(TicketingError(it.code, it.message)) }

    /**
     * Follows the same rule as addMyHomezone: a body with success true is returned as it is, and
     * success false gives a failure with the body's code and message.
     */
    suspend fun disableMyHomezone(homezoneId: String, shopUrl: String, accessToken: String): Result<DisableHomezoneResponse> =
        post<DisableHomezoneResponse>(UrlBuilder.buildUrl(shopUrl, "Homezones/DisableHomezone"), accessToken, DisableHomezonePayload(homezoneId))
            .mapCatching { if (it.success) it else throw TicketingException(TicketingError(it.code, it.message)) }

    /**
     * The reified type keeps the element type, so the JSON array decodes into HomeZone items; an
     * empty array gives an empty list.
     */
    suspend fun getMyHomezones(accessToken: String, shopUrl: String) =
        get<List<HomeZone>>(UrlBuilder.buildUrl(shopUrl, "Homezones/MyHomezones"), accessToken)

    /**
     * Decodes the same way as getMyHomezones, but from the Homezones/List path.
     */
    suspend fun getHomezoneList(accessToken: String, shopUrl: String) =
        get<List<HomeZone>>(UrlBuilder.buildUrl(shopUrl, "Homezones/List"), accessToken)
}
