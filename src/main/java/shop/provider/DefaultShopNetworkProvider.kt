/*
 * Implements the shop's network operations by calling TicketShopModule with the organisation,
 * client and shop, base or voucher URL taken from the injected ShopBackend. Most overrides turn a
 * failed Result into the TicketingError carried by its TicketingException, and many then let an
 * error reported inside the response body replace it. Results usually go back as Pair(value,
 * error), and many methods drop the value whenever an error is present. Successful order, CiBo
 * order and cancellation calls clear TicketStorage. CacheStore keys hold customer info and home
 * zone lists, which later reads return before asking the network.
 */
package shop.provider

import http.ShopBackend
import app.device.DateTime
import app.device.OperatingSystem
import app.device.toPlatform
import app.homezone.HomeZone
import app.payment3.ActivateTicketPayload
import app.payment3.ActivationTicket
import app.payment3.CancelSubscriptionPayload
import app.payment3.CancelSubscriptionResponse
import app.payment3.ListOrdersV2Payload as CiBoException
import app.payment3.CiBoOrderResponse
import app.payment3.CiBoTicketDetails
import app.payment3.ConfirmGuestOrderPayload
import app.payment3.CreateCiBoOrderPayload as CoreCreateCiBoOrderPayload
import app.payment3.OrderPayload
import app.payment3.OrderResponse
import app.payment3.PaymentInfoResponse
import app.payment3.PdfInvoiceRequestPayload
import app.payment3.PriceDetailOrderPayload
import app.payment3.QRCodeRequestPayload
import app.payment3.QuotaTicketInfo
import app.payment3.RefreshDeviceIdPayload
import app.payment3.DetailOrderPayload as RouteResult
import app.payment3.SubscriptionContractEndPayload
import app.payment3.SubscriptionInfoPayload
import app.payment3.SubscriptionInfoResponse
import app.payment3.ValidateGuestOrderResponse
import app.payment3.ValidateOrderPayload
import app.payment3.VoucherStatusPayload
import app.payment3.fromExternal
import app.ticket.CacheStore
import app.ticket.storage.TicketStorage
import app.ticketing.api.Payer
import app.ticketing.api.PaymentMethod
import ticketing.error.ErrorCode
import ticketing.error.TicketingException as ErrorException
import ticketing.error.TicketingError
import ticketing.http.TicketShopModule
import ticketing.shop.BestPriceResult
import ticketing.shop.CommonOption
import ticketing.shop.CreateCiBoOrderPayload
import ticketing.shop.CreateOrderResultPayload
import ticketing.shop.CustomerInfo
import ticketing.shop.DeleteDependencies
import ticketing.shop.Order
import ticketing.shop.OrderResult
import ticketing.shop.PayMethod
import ticketing.shop.Voucher
import ticketing.shop.toCart

/**
 * Reads the backend's organisation, client and URLs in its calls and keeps no mutable state of its
 * own, so any data kept between calls lives in TicketStorage and CacheStore.
 */
class DefaultShopNetworkProvider(
    private val backend: ShopBackend
) : ShopNetworkProvider() {

    /**
     * Returns tickets for the list payload and prefers local data unless loadFromCloud is set. A
     * non-cloud call that finds stored tickets returns them, merged with pending activations and
     * flagged true, without making a request. Otherwise it requests the list. A fresh list is
     * stored and read back with the flag false, while every fallback to stored tickets, or to
     * nothing, passes true. Example: a network failure with stored tickets yields those tickets
     * plus the error, and with no stored tickets it yields null plus the error.
     */
    private suspend fun requestPurchasedTicketsV2(
        payload: CiBoException,
        accessToken: String,
        loadFromCloud: Boolean
    ): CartUpdateResult {

        if (!loadFromCloud) {
            val localTickets = TicketStorage.getTickets(payload, backend, accessToken)
            if (localTickets != null) {
                val merged = TicketStorage.mergePendingActivationTickets(localTickets, backend, accessToken)
                return CartUpdateResult(merged, null, true)
            }
        }

        val result = TicketShopModule.requestListOrdersV2(
            payload,
            accessToken,
            backend.shopUrl
        )

        // A failed Result holds a TicketingException whose error is extracted here. On success
        // this is null, and a failure reported inside the body shows up in realError instead.
        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
        val response = result.getOrNull()
        val realError = response?.error

        logger.log { "ListOrderV2Request Acme Error: $error ResponseError: $realError" }

        // A response error with id -1023 still carries a usable order list
        if ((error == null || (realError != null && realError.messageId == -1023)) && response != null) {
            // Any other body error discards the response. Stored tickets are returned without an
            // error, and the InternalError built from the message is reported only when nothing is
            // stored.
            if (realError != null && realError.messageId != -1023) {
                val innerError = TicketingError(
                    ErrorCode.InternalError.code,
                    realError.message,
                )

                val localTickets = TicketStorage.getTickets(payload, backend, accessToken)
                return if (localTickets == null) {
                    CartUpdateResult(null, innerError, true)
                } else {
                    val merged =
                        TicketStorage.mergePendingActivationTickets(localTickets, backend, accessToken)
                    CartUpdateResult(merged, null, true)
                }
            }
            
            // Orders are written to storage together with the payload and then read back, so the
            // result reflects storage, including pending activations, rather than the raw
            // response. A response without orders leaves storage as it was, and whatever it
            // already held is returned.
            response.orders?.let { TicketStorage.setTickets(it, payload) }
            // An empty list, not null, is returned when storage yields nothing after a successful
            // call.
            val tickets = TicketStorage.getTickets(payload, backend, accessToken) ?: emptyList()
            val mergedTickets = TicketStorage.mergePendingActivationTickets(tickets, backend, accessToken)
            return CartUpdateResult(mergedTickets, null, false)
        } else {
            // On transport failure, stored tickets, if any, are returned together with the error.
            val localTickets = TicketStorage.getTickets(payload, backend, accessToken)
            return if (localTickets == null) {
                CartUpdateResult(null, error, true)
            } else {
                val merged =
                    TicketStorage.mergePendingActivationTickets(localTickets, backend, accessToken)
                CartUpdateResult(merged, error, true)
            }
        }
    }

    /**
     * Validates a guest order without an access token; the app is identified only by the
     * organisation and client options.
     */
    override suspend fun validateGuestOrder(orderId: String): Pair<ValidateGuestOrderResponse?, TicketingError?> {
        val options = listOf(
            CommonOption("OrganizationName", backend.organisation),
            CommonOption("ClientName", backend.client),
        )

        val payload = ValidateOrderPayload(orderId, options)

        val result = TicketShopModule.validateGuestOrder(payload, backend.shopUrl)

        val response = result.getOrNull()
        var error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error

        // A body error replaces the transport error, and the pair holds the response only when
        // neither is present.
        response?.error?.let { error = TicketingError(it.messageId, it.message) }

        return if (error == null && response != null) {
            Pair(response, null)
        } else {
            Pair(null, error)
        }
    }

    override suspend fun createGuestOrder(
        order: Order,
        voucher: Voucher?,
        paymentMethod: PaymentMethod,
        payMethod: PayMethod
    ): Pair<OrderResponse?, TicketingError?> {
        // The voucher code stays empty when there is no voucher, no number, an already redeemed
        // voucher or an empty number. Example: number "X1" with redeemed false sends "X1", while
        // the same number with redeemed true sends "".
        val voucherNumber = if (voucher?.voucherNumber == null || voucher.redeemed) {
            ""
        } else {
            if (voucher.voucherNumber.isEmpty()) "" else voucher.voucherNumber
        }

        // Guest orders carry organisation and client options; createOrders omits them and sends an
        // access token instead.
        val options = listOf(
            CommonOption("TicketType", "1"),
            CommonOption("OrganizationName", backend.organisation),
            CommonOption("ClientName", backend.client),
            CommonOption("OperatingSystem", OperatingSystem.ANDROID.toPlatform().name),
        )

        val orderPayload = OrderPayload(
            orders = listOf(order),
            commonOptions = options,
            voucherCode = voucherNumber
        )

        // payMethod is sent as its enum ordinal, so reordering the constants of PayMethod changes
        // the value the backend receives.
        val result = TicketShopModule.createGuestOrder(
            orderPayload,
            paymentMethod,
            payMethod.ordinal,
            backend.shopUrl
        )

        val response = result.getOrNull()
        var error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error

        response?.error?.let { error = TicketingError(it.messageId, it.message) }

        return if (error == null && response != null) {
            // On success, stored tickets are cleared, and cached customer info is dropped if it
            // holds a payment agreement, so the next requestCustomerInfos fetches it from the
            // network again.
            TicketStorage.clearAll()
            val cachedCustomerInfo: CustomerInfo? = CacheStore.get("Shop/CustomerInfo")
            if (cachedCustomerInfo?.paymentAgreementInfo != null) {
                CacheStore.remove("Shop/CustomerInfo")
            }
            Pair(response, null)
        } else {
            Pair(null, error)
        }
    }

    override suspend fun createOrders(
        orders: List<Order>,
        voucher: Voucher?,
        payPalClientMetadataId: String?,
        deviceId: String?,
        accessToken: String?,
    ): Pair<OrderResponse?, TicketingError?> {
        val voucherNumber = if (voucher?.voucherNumber == null || voucher.redeemed) {
            ""
        } else {
            if (voucher.voucherNumber.isEmpty()) "" else voucher.voucherNumber
        }

        // Options keep this order: ticket type and operating system always come first, then the
        // PayPal metadata id and the device id, each added only when it is non-null.
        val optionsBuilder = mutableListOf<CommonOption>()

        optionsBuilder.add(CommonOption("TicketType", "1"))
        optionsBuilder.add(CommonOption("OperatingSystem", OperatingSystem.ANDROID.toPlatform().name))
        payPalClientMetadataId?.let {
            optionsBuilder.add(CommonOption("PayPal-Client-Metadata-Id", it))
        }

        deviceId?.let {
            optionsBuilder.add(CommonOption("DeviceId", it))
        }

        val options = optionsBuilder.toList()

        val orderPayload = OrderPayload(
            orders = orders,
            commonOptions = options,
            voucherCode = voucherNumber
        )

        // A missing access token is sent as an empty string, and the request is still made.
        val result = TicketShopModule.createOrder(
            orderPayload,
            accessToken ?: "",
            backend.shopUrl
        )

        val response = result.getOrNull()

        var error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error

        response?.error?.let { error = TicketingError(it.messageId, it.message) }

        // Same cleanup after success as in createGuestOrder. A failure leaves storage and cache
        // untouched.
        return if (error == null && response != null) {
            TicketStorage.clearAll()
            val cachedCustomerInfo: CustomerInfo? = CacheStore.get("Shop/CustomerInfo")
            if (cachedCustomerInfo?.paymentAgreementInfo != null) {
                CacheStore.remove("Shop/CustomerInfo")
            }
            Pair(response, null)
        } else {
            Pair(null, error)
        }
    }

    override suspend fun requestCreateCiBoOrder(
        payload: CreateCiBoOrderPayload,
        accessToken: String
    ): Pair<CiBoOrderResponse, TicketingError?> {
        // Copies the shop-level payload, field by field, into the payload type that
        // TicketShopModule takes, so any new field has to be mapped here as well.
        val coreCreateCiBoOrderPayload = CoreCreateCiBoOrderPayload(
            isCancel = payload.isCancel,
            payId = payload.payId,
            subjectId = payload.subjectId,
            orderId = payload.orderId,
            client = payload.client,
            payPalRequestId = payload.payPalRequestId,
            voucher = payload.voucher,
            numAdults = payload.numAdults,
            numChildren = payload.numChildren,
            numBikes = payload.numBikes,
        )

        val result = TicketShopModule.createCiBoOrder(coreCreateCiBoOrderPayload, accessToken, backend.shopUrl)

        val response = result.getOrNull()
        var error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error

        response?.error?.let { error = TicketingError(it.messageId, it.message) }

        // As with the order calls, storage is cleared here on success.
        if (error == null && response != null) {
            TicketStorage.clearAll()
        }

        // The first element is never null, because a missing response becomes a CiBoOrderResponse
        // built with only error = null. Callers must check the second element to detect failure.
        return Pair(response ?: CiBoOrderResponse(error = null), error)
    }

    override suspend fun requestCreateOrderResult(
        payload: CreateOrderResultPayload,
        accessToken: String
    ): Pair<List<OrderResult>, TicketingError?> {
        val result = TicketShopModule.createOrderResult(payload, accessToken, backend.shopUrl)

        var error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
        val response = result.getOrNull()

        // A body error replaces the transport error, yet the orders in that body are still
        // returned with it. An empty list stands in for a missing response or a missing order
        // list.
        response?.error?.let { error= TicketingError(it.messageId, it.message) }
        val entries = response?.orders ?: emptyList()

        return Pair(entries, error)
    }

    override suspend fun requestPurchasedTickets(
        eventStartDateFrom: DateTime?,
        eventStartDateTo: DateTime?,
        eventId: Int?,
        deviceId: Int?,
        pageNumber: Int,
        maxNumberOfItems: Int,
        accessToken: String,
        loadFromCloud: Boolean
    ): CartUpdateResult {
        // Arguments are positional and must follow the payload's constructor order: the two dates,
        // event id, device id, page number, then maxNumberOfItems.
        val payload = CiBoException(
            eventStartDateFrom,
            eventStartDateTo,
            eventId,
            deviceId,
            pageNumber,
            maxNumberOfItems
        )

        return requestPurchasedTicketsV2(payload, accessToken, loadFromCloud)
    }

    override suspend fun requestDetailOrder(
        orderId: Long,
        accessToken: String
    ): Pair<OrderResult?, TicketingError?> {
        val result = TicketShopModule.getDetailOrder(
            RouteResult(orderId),
            accessToken,
            backend.shopUrl
        )

        // The Result is split into value and error as is, with no check for errors inside the
        // body.
        val detailOrder = result.getOrNull()
        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error

        return Pair(detailOrder, error)
    }

    override suspend fun requestQRCode(
        orderId: Long,
        deviceId: String,
        accessToken: String
    ): Pair<String?, TicketingError?> {
        val payload = QRCodeRequestPayload(
            id = orderId,
            commonOptions = listOf(CommonOption("DeviceId", deviceId))
        )

        val result = TicketShopModule.requestQRCode(payload, accessToken, backend.shopUrl)

        val response = result.getOrNull()
        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
        val realError = response?.error

        // A successful call without a body error returns the QR code, or "" when the body has
        // none. A body error of -1012 maps to NoTicketAvailableWithTheID and any other body error
        // maps to InternalError, and both drop the response. A success with no body yields two
        // nulls.
        return if (error == null) {
            if (response == null) {
                Pair(null, error)
            } else {
                if (realError != null) {
                    // -1012 means there is no ticket for the requested id
                    val realError2 = if (realError.messageId == -1012) {
                        TicketingError(
                            ErrorCode.NoTicketAvailableWithTheID.code,
                            realError.message,
                        )
                    } else {
                        TicketingError(
                            ErrorCode.InternalError.code,
                            realError.message,
                        )
                    }

                    Pair(null, realError2)
                } else {
                    Pair(response.qrCode ?: "", error)
                }
            }
        } else if (realError != null && realError.messageId == -1012) {
            Pair(
                null,
                TicketingError(
                    ErrorCode.NoTicketAvailableWithTheID.code,
                    realError.message,
                )
            )
        } else {
            Pair(null, error)
        }
    }

    override suspend fun refreshDeviceId(
        deviceId: String,
        accessToken: String
    ): Result<Unit> {
        // Unlike the other calls, the Result is returned directly, so a failure arrives as the
        // throwable inside it rather than as a TicketingError.
        return TicketShopModule.refreshDeviceId(
            accessToken,
            backend.shopUrl,
            RefreshDeviceIdPayload(deviceId, backend.client, backend.organisation)
        )
    }

    override suspend fun requestCheckDeleteDependecies(accessToken: String): Pair<DeleteDependencies?, TicketingError?> {
        val result = TicketShopModule.requestCheckDeleteDependencies(
            accessToken,
            backend.shopUrl
        )

        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
        val response = result.getOrNull()

        // Only transport errors are checked here, and a successful response hands back its
        // dependencies field unchanged.
        return if (error == null && response != null) {
            Pair(response.dependencies, null)
        } else {
            Pair(null, error)
        }
    }

    override suspend fun requestCiBoTicketDetails(
        orderId: String,
        accessToken: String
    ): Pair<CiBoTicketDetails?, TicketingError?> {
        val payload = PriceDetailOrderPayload(orderId)

        val result = TicketShopModule.requestPriceDetailOrder(
            payload,
            accessToken,
            backend.shopUrl
        )

        val response = result.getOrNull()
        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error

        // A successful response contributes only its ticketDetails; the rest of the response is
        // not returned.
        return if (error == null && response != null) {
            Pair(response.ticketDetails, null)
        } else {
            Pair(null, error)
        }
    }

    override suspend fun requestPdfInvoice(
        orderId: Long,
        accessToken: String
    ): Pair<String?, TicketingError?> {
        // The invoice request holds a one-element id list and is sent to the base URL, not the
        // shop URL.
        val payload = PdfInvoiceRequestPayload(listOf(orderId))

        val result = TicketShopModule.requestPdfInvoice(payload, accessToken, backend.baseUrl)

        val response = result.getOrNull()
        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error

        return if (error == null && response != null) {
            Pair(response.invoice, null)
        } else {
            Pair(null, error)
        }
    }

    override suspend fun requestCustomerInfos(accessToken: String): Pair<CustomerInfo?, TicketingError?> {
        // Checks the cache first. A stored CustomerInfo is returned with no request until an order
        // call removes it, which happens only when that cached value holds a payment agreement.
        val cachedCustomerInfo: CustomerInfo? = CacheStore.get("Shop/CustomerInfo")

        if (cachedCustomerInfo != null) {
            return Pair(cachedCustomerInfo, null)
        } else {
            // Trailing slashes are stripped before the request, so a base URL ending in "/" is
            // sent without it.
            val baseUrl = backend.baseUrl.trimEnd('/')
            val result = TicketShopModule.requestPaymentInfo(accessToken, baseUrl)
            val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
            val response: PaymentInfoResponse? = result.getOrNull()
            return if (error == null && response != null) {

                // The converted CustomerInfo, not the raw response, is cached, so later reads skip
                // both the request and the conversion. A failure caches nothing.
                val customerInfo = CustomerInfo.toCart(response)

                CacheStore.set("Shop/CustomerInfo", customerInfo)

                Pair(customerInfo, null)
            } else {
                Pair(null, error)
            }
        }
    }

    override suspend fun addHomezone(
        homezoneId: String,
        accessToken: String
    ): TicketingError? {
        val result = TicketShopModule.addMyHomezone(
            homezoneId = homezoneId,
            shopUrl = backend.shopUrl,
            accessToken = accessToken
        )

        // Removing the cached list of own zones forces the next getMyHomezones to request it
        // again; the general list under "Shop/HomezoneList" is not touched.
        if (result.isSuccess) {
            CacheStore.remove("Shop/MyHomezones")
        }

        // The only failure reported is a failed Result, which has no separate body error check.
        return if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
    }

    override suspend fun disableHomezone(
        homezoneId: String,
        accessToken: String
    ): TicketingError? {
        val result = TicketShopModule.disableMyHomezone(
            homezoneId = homezoneId,
            shopUrl = backend.shopUrl,
            accessToken = accessToken
        )

        // Invalidates the same cache entry as addHomezone, and only after a successful call.
        if (result.isSuccess) {
            CacheStore.remove("Shop/MyHomezones")
        }

        return if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
    }

    override suspend fun getMyHomezones(accessToken: String): Pair<List<HomeZone>?, TicketingError?> {
        // Checks the cache first. On a miss the fetched list is stored with put and returned
        // together with any error, and a failed request stores nothing.
        val myHomesoneList = CacheStore.get<List<HomeZone>>("Shop/MyHomezones")

        return if (myHomesoneList != null) {
            Pair(myHomesoneList, null)
        } else {
            val result = TicketShopModule.getMyHomezones(
                accessToken,
                backend.shopUrl
            )

            val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
            val response: List<HomeZone>? = result.getOrNull()

            if (response != null) {
                CacheStore.put("Shop/MyHomezones", response)
            }
            Pair(response, error)
        }
    }

    override suspend fun getHomezoneList(accessToken: String): Pair<List<HomeZone>?, TicketingError?> {
        val homezoneList = CacheStore.get<List<HomeZone>>("Shop/HomezoneList")

        return if (homezoneList != null) {
            Pair(homezoneList, null)
        } else {
            val result = TicketShopModule.getHomezoneList(accessToken, backend.shopUrl)
            val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
            val response: List<HomeZone>? = result.getOrNull()

            if (response != null) {
                // Unlike the list of own zones, this list is stored with a time-to-live passed as
                // the third argument, and addHomezone and disableHomezone do not remove it.
                CacheStore.putWithTtl("Shop/HomezoneList", response, 32850000)
            }

            Pair(response, error)
        }
    }

    override suspend fun requestQuotaTicketInfo(accessToken: String): Pair<List<QuotaTicketInfo>?, TicketingError?> {
        val result = TicketShopModule.requestQuotaTicketInfo(accessToken, backend.shopUrl)

        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
        val response = result.getOrNull()

        // A successful response contributes only its quotaTicketInfos list.
        return if (error == null && response != null) {
            Pair(response.quotaTicketInfos, null)
        } else {
            Pair(null, error)
        }
    }

    override suspend fun requestSubscriptionInfo(
        subscriptionTicketClass: String,
        accessToken: String
    ): Pair<SubscriptionInfoResponse?, TicketingError?> {
        val payload = SubscriptionInfoPayload(subscriptionTicketClass)

        val result = TicketShopModule.requestSubscriptionInfo(
            payload,
            accessToken,
            backend.shopUrl
        )

        // Takes the value and the transport error from the Result in a single destructuring step.
        val (res, errorResult) = result.getOrNull() to if (result.isSuccess) {
            null
        } else {
            (result.exceptionOrNull() as ErrorException).error
        }

        var error = errorResult

        // A body error replaces the transport error. The response is still returned, but as a copy
        // with its error field cleared, so the error appears only in the second element.
        res?.error?.let { error = TicketingError(it.messageId, it.message) }
        return Pair(res?.copy(error = null), error)
    }

    override suspend fun requestSubscriptionContractEnd(
        subscriptionTicketClass: String,
        accessToken: String
    ): Pair<DateTime?, TicketingError?> {
        val payload = SubscriptionContractEndPayload(subscriptionTicketClass)

        val result = TicketShopModule.requestSubscriptionContractEnd(payload, accessToken, backend.shopUrl)

        val response = result.getOrNull()
        var error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error

        response?.error?.let { error = TicketingError(it.messageId, it.message) }

        // The end date is returned even when the body reports an error, so both elements may be
        // non-null.
        return Pair(response?.subscriptionContractEndDate, error)

    }

    override suspend fun cancelSubscription(
        ticketId: String,
        accessToken: String
    ): Pair<CancelSubscriptionResponse, TicketingError?> {
        // ticketId must parse as a Long, otherwise toLong throws NumberFormatException before any
        // request is made.
        val payload = CancelSubscriptionPayload(ticketId.toLong())

        val result = TicketShopModule.cancelSubscription(payload, accessToken, backend.shopUrl)

        val response = result.getOrNull()
        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error

        // Stored tickets are cleared only when the backend reports success as true; a null or
        // false value leaves them in place.
        if (response?.success == true) {
            TicketStorage.clearAll()
        }

        // As in requestCreateCiBoOrder, a missing response becomes a CancelSubscriptionResponse
        // built with only error = null, so the first element is never null.
        return Pair(response ?: CancelSubscriptionResponse(error = null), error)
    }

    override suspend fun activateTickets(
        accessToken: String,
        payload: List<ActivationTicket>
    ): Pair<List<OrderResult>?, TicketingError?> {
        // All activation tickets are wrapped in one payload and go out in a single request.
        val result = TicketShopModule.activateTicket(
            ActivateTicketPayload(payload),
            accessToken,
            backend.shopUrl
        )

        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
        val response = result.getOrNull()

        return if (error == null && response != null) {
            Pair(response.orders, null)
        } else {
            Pair(null, error)
        }
    }

    override suspend fun checkVoucherStatus(
        voucherNumber: String,
        accessToken: String
    ): Pair<Voucher?, TicketingError?> {
        // Voucher checks are sent to the voucher URL with the client name, not to the shop URL.
        val result = TicketShopModule.checkVoucherStatus(
            VoucherStatusPayload(
                voucherNumber = voucherNumber,
                clientName = backend.client
            ),
            accessToken,
            backend.voucherUrl
        )

        val response = result.getOrNull()
        var error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error

        response?.error?.let { error = TicketingError(it.messageId, it.message) }

        return if (error == null && response != null) {
            // The response is converted to a Voucher only when neither a transport error nor a
            // body error is present.
            Pair(response.toDomain(), null)
        } else {
            Pair(null, error)
        }
    }

    override suspend fun requestBestPrice(
        orderId: String,
        accessToken: String
    ): Pair<BestPriceResult?, TicketingError?> {
        val result = TicketShopModule.requestBestPrice(orderId, accessToken, backend.shopUrl)

        // Splits the Result into value and error with no check for errors inside the body.
        return Pair(result.getOrNull(), if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error)
    }

    override suspend fun confirmGuestOrder(
        orderId: String,
        payer: Payer,
        ticketOwner: Payer?
    ): Pair<OrderResponse?, TicketingError?> {
        val options = listOf(
            CommonOption("OrganizationName", backend.organisation),
            CommonOption("ClientName", backend.client),
        )

        val realPayer = payer.fromExternal()
        // Without a separate ticket owner, the payer is also sent as the owner.
        val realTicketOwner = ticketOwner?.fromExternal() ?: realPayer

        // Arguments are positional: order id, ticket owner, payer, then the organisation and
        // client options.
        val payload = ConfirmGuestOrderPayload(orderId, realTicketOwner, realPayer, options)

        val result = TicketShopModule.confirmGuestOrder(payload, backend.shopUrl)

        val response: OrderResponse? = result.getOrNull()
        var error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error

        // A body error replaces the transport error, and the order response is returned only when
        // neither is present.
        response?.error?.let { error = TicketingError(it.messageId, it.message) }

        return if (error == null && response != null) {
            Pair(response, null)
        } else {
            Pair(null, error)
        }
    }
}
