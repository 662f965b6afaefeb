/*
 * Forwards Flutter method-channel calls to a TicketManager. Each public method takes the arguments
 * decoded from Dart and a MethodChannel.Result, calls manager, and answers with the JSON of what
 * comes back. Most calls run in a GlobalScope coroutine and post the reply through
 * activity.runOnUiThread, so manager and activity need to be assigned before calls arrive. A null
 * manager produces a null reply, and a null activity means no reply is sent. Several calls hand
 * their arguments to job objects launched as the coroutine block; the nested Continuation classes
 * call private suspend handlers that parse a JSON string and reply with an empty string when
 * parsing fails.
 */
package ticket.plugin

import android.app.Activity
import app.device.DateTime
import app.ticketing.api.EntitlementUploadData
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import ticketing.Product
import ticketing.TicketManager
import ticketing.data.DefaultProductDataForm
import ticketing.shop.CreateCiBoOrderPayload
import ticketing.shop.CreateOrderResultPayload
import ticketing.shop.CreditMyTicket

class FlutterTicketManager {

    /**
     * Does the work for every call. Almost every use is a safe call, so while this is null the
     * coroutine still runs and Dart receives null. getCustomerNumber is the exception: it uses !!
     * and throws instead.
     */
    var manager: TicketManager? = null
    var listener: EventChannel.EventSink? = null
    /**
     * Used only to get back onto the main thread for replies. Flutter expects MethodChannel.Result
     * to be answered on the platform thread, and coroutines started in GlobalScope run on
     * Dispatchers.Default rather than the main thread.
     */
    var activity: Activity? = null

    /**
     * Expects a four-digit year, month, day, a literal T, a 24-hour hour and minutes, read in the
     * device's default time zone. SimpleDateFormat.parse(String) only needs the leading part to
     * match, so trailing seconds are ignored. Input it cannot match throws ParseException.
     */
    private fun parseDate(dateString: String): DateTime {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm")
        val date = formatter.parse(dateString)
        return DateTime(date)
    }

    /**
     * The pattern most wrappers below share: the manager call runs off the main thread inside
     * launch, then the JSON, or null, is posted back through runOnUiThread. refresh is passed
     * through unchanged.
     */
    fun getExternalProductList(refresh: Boolean, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.getExternalProductList(refresh)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun getFavouriteProducts(result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.getFavouriteProducts()
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun getFederatedActivationAuthorities(federatedActivationBaseUrl: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.getFederatedActivationAuthorities(federatedActivationBaseUrl)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun getHomezoneList(result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.getHomezoneList()
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun getMyHomezones(result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.getMyHomezones()
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun creditMyTicket(creditMyTicket: String, result: MethodChannel.Result) {
        // The raw string is not parsed here. The continuation calls getProductFromCredit inside
        // the coroutine, so bad input becomes an empty-string reply rather than an exception on
        // the caller's thread.
        GlobalScope.launch(block = GetProductFromCreditContinuation(creditMyTicket, result, this@FlutterTicketManager))
    }

    fun getPurchasedTicketsV2(fromDateString: String?, toDateString: String?, minValue: Int?, maxValue: Int?, offset: Int, limit: Int, includeCancelled: Boolean, result: MethodChannel.Result) {
        // Dates are parsed on the calling thread before launch. A malformed date therefore throws
        // to the caller and no coroutine starts, while a null string leaves that bound null.
        val fromDate = fromDateString?.let { parseDate(it) }
        val toDate = toDateString?.let { parseDate(it) }

        GlobalScope.launch {
            // The argument order differs from this method's signature: offset and limit come
            // first, then the value bounds, then the dates, then includeCancelled.
            val response = manager?.getPurchasedTicketsV2(offset, limit, minValue, maxValue, fromDate, toDate, includeCancelled)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun getSavedExternalProducts(result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.getExternalProducts()
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun getUserProfile(result: MethodChannel.Result) {
        // Runs synchronously on the calling thread, with no coroutine. runOnUiThread runs the
        // reply at once when it is already called on the main thread, and queues it otherwise.
        val status = manager?.getSessionInfo()
        activity?.runOnUiThread {
            result.success(status?.toJson())
        }
    }

    fun getSelectedTicketId(): String? {
        // Returns the JSON directly instead of through a Result. The value is null when manager is
        // null or getDefaultResult() returns null.
        val defaultResult = manager?.getDefaultResult() ?: return null
        return defaultResult.toJson()
    }

    fun getSubscriptionContractEnd(ticketClass: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.getSubscriptionContractEnd(ticketClass)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun getSubscriptionInfo(ticketClass: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.getSubscriptionInfo(ticketClass)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun getTariffRegionGisObjects(relationId: String, net: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.getTariffRegionGisObjects(relationId, net)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun getTripResultsProducts(refresh: Boolean, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.getTripResultsProductList(refresh)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun getProductsByForm(productForm: String, result: MethodChannel.Result) {
        // productForm, result and this instance are handed to the job object, which launch runs as
        // its coroutine block. The same shape is used by every launch(block = ...) call below.
        GlobalScope.launch(block = IsDirectlyPurchasableJob(productForm, result, this@FlutterTicketManager))
    }

    fun isFromTripResultPurchasable(productForm: String, result: MethodChannel.Result) {
        GlobalScope.launch(block = IsFromTripResultPurchasableJob(productForm, result, this@FlutterTicketManager))
    }

    fun setAccessToken(accessToken: String, expiry: Long) {
        // Synchronous, with no reply. While manager is null, the token and expiry are dropped
        // without an error.
        manager?.login(accessToken, expiry)
    }

    fun logout() {
        manager?.logout()
    }

    fun addProductToCart(productJsonString: String, quantity: Int, unitCount: Int, identifier: String?, result: MethodChannel.Result) {
        // quantity, unitCount and identifier travel with the JSON inside the job; identifier may
        // be null.
        GlobalScope.launch(block = PurchaseGuestOrderJob(productJsonString, result, this@FlutterTicketManager, quantity, unitCount, identifier))
    }

    fun purchaseShoppingCart(purchaseData: String?, result: MethodChannel.Result) {
        GlobalScope.launch {
            // purchaseData may be null and reaches manager as is.
            val response = manager?.purchaseShoppingCart(purchaseData)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun addShoppingCartItem(shoppingCartItemJsonString: String, result: MethodChannel.Result) {
        GlobalScope.launch(block = RemoveItemFromShoppingCartJob(shoppingCartItemJsonString, result, this@FlutterTicketManager))
    }

    fun updateShoppingCartItem(shoppingCartItemJsonString: String, result: MethodChannel.Result) {
        GlobalScope.launch(block = RemoveItemsFromShoppingCartJob(shoppingCartItemJsonString, result, this@FlutterTicketManager))
    }

    fun requestBarcode(ticketId: Long, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.getTicketBarcode(ticketId)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun requestTicketEntitlements(expired: Boolean, count: Int?, ticketClass: String?, active: Boolean, result: MethodChannel.Result) {
        GlobalScope.launch {
            // count and ticketClass may be null and are forwarded unchanged, together with both
            // flags.
            val response = manager?.requestTicketEntitlement(expired, count, ticketClass, active)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun registerProduct(productJsonString: String, productId: Long, result: MethodChannel.Result) {
        // productId is stored in the continuation and reaches registerExternalProduct as its
        // userId argument.
        GlobalScope.launch(block = SaveExternalProductContinuation(productJsonString, result, this@FlutterTicketManager, productId))
    }

    fun sendCancelSubscription(ticketId: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.sendCancelSubscriptionRequest(ticketId)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun saveMyTicket(myTicketJsonString: String, result: MethodChannel.Result) {
        GlobalScope.launch(block = ActivateTicketJob(myTicketJsonString, result, this@FlutterTicketManager))
    }

    fun createCiBoOrder(createCiBoOrderPayloadString: String, result: MethodChannel.Result) {
        GlobalScope.launch(block = SendCreateCiBoOrderPayloadContinuation(createCiBoOrderPayloadString, result, this@FlutterTicketManager))
    }

    fun saveExternalProduct(productJsonString: String, productId: Long, result: MethodChannel.Result) {
        GlobalScope.launch(block = AddFavouriteProductJob(productJsonString, result, this@FlutterTicketManager, productId))
    }

    fun submitOrderResult(createOrderResultPayloadString: String, result: MethodChannel.Result) {
        GlobalScope.launch(block = SendCreateOrderResultPayloadContinuation(createOrderResultPayloadString, result, this@FlutterTicketManager))
    }

    fun addMyHomezone(result: MethodChannel.Result, identifier: String) {
        GlobalScope.launch {
            val response = manager?.addHomezone(identifier)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun activateTicket(productJsonString: String, ticketCode: String?, result: MethodChannel.Result) {
        // ticketCode is nullable and is stored in the job alongside the product JSON.
        GlobalScope.launch(block = AddToShoppingCartJob(productJsonString, result, this@FlutterTicketManager, ticketCode))
    }

    fun applyVoucherCode(voucherCode: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.applyVoucher(voucherCode)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }
    fun setLanguage(languageCode: String) {
        // Calls a member on the TicketManager type itself rather than on manager, so it works even
        // before manager is assigned.
        TicketManager.setLanguage(languageCode)
    }

    fun checkDeleteDependencies(result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.checkDeleteDependencies()
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun checkVoucher(voucherCode: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.checkVoucher(voucherCode)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun transferTickets(result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.transferTickets()
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun startSession() {
        // startSession, stopSession and endSession each make one synchronous manager call. Each
        // does nothing while manager is null.
        manager?.clearTracking()
    }

    fun uploadData(uploadData: String, result: MethodChannel.Result) {
        GlobalScope.launch(block = UploadTicketEntitlementContinuation(uploadData, result, this@FlutterTicketManager))
    }

    fun stopSession() {
        manager?.clearCache()
    }

    fun validateGuestOrder(orderId: String, product: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            // The product is parsed first; input that cannot be parsed is answered with an empty string
            val parsedProduct = Product.fromJson(product)
            if (parsedProduct == null) {
                activity?.runOnUiThread { result.success("") }
                return@launch
            }
            // Only reached with a parsed product. Dart can therefore tell unparseable input (an
            // empty string) from a missing manager or missing response (null).
            val response = manager?.validateGuestOrder(orderId, parsedProduct)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun endSession() {
        manager?.resetCache()
    }

    fun processProductPayment(productJsonString: String, isGuest: Boolean, isTrip: Boolean, result: MethodChannel.Result) {
        // isGuest and isTrip become the continuation's doRemote and withPaymentForm, in that
        // order. validateProduct receives them as its second and third arguments.
        GlobalScope.launch(block = ValidateProductContinuation(productJsonString, result, this@FlutterTicketManager, isGuest, isTrip))
    }

    fun addTicketOwner(ticketOwnerJsonString: String, ticketId: String?, orderId: String, result: MethodChannel.Result) {
        // The job's constructor takes ticketId before the owner JSON, unlike this method's
        // parameter order; orderId comes last.
        GlobalScope.launch(block = ConfirmGuestOrderJob(ticketId, ticketOwnerJsonString, result, this@FlutterTicketManager, orderId))
    }

    fun loadProductForm(productForm: String, result: MethodChannel.Result) {
        GlobalScope.launch(block = ValidateProductDataFormContinuation(productForm, result, this@FlutterTicketManager))
    }

    fun addProductByJson(productJsonString: String, result: MethodChannel.Result) {
        GlobalScope.launch(block = DeleteFavouriteProductContinuation(productJsonString, result, this@FlutterTicketManager))
    }

    fun deleteSavedExternalProduct(externalMyTicketId: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.deleteExternalProduct(externalMyTicketId)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun disableMyHomezone(result: MethodChannel.Result, identifier: String) {
        GlobalScope.launch {
            val response = manager?.disableHomezone(identifier)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun downloadPdfInvoice(invoiceId: Long, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.fetchTicketReference(invoiceId)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun getCustomerNumber(result: MethodChannel.Result) {
        // Replies on the calling thread without runOnUiThread, so this has to be invoked on the
        // platform thread. A null manager throws NullPointerException here instead of replying.
        result.success(manager!!.getAccessToken())
    }

    fun getBestPriceTickets(orderId: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.getBestPriceTickets(orderId)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun getCiBoTicketDetails(id: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.getCiBoTicketDetails(id)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun getCustomerInfo(result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.getCustomerInfo()
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }

    fun getUserEmail(result: MethodChannel.Result) {
        // getAccountId is read synchronously on the calling thread. Only the reply goes through
        // runOnUiThread, and the value is sent as is, without toJson.
        val email = manager?.getAccountId()
        activity?.runOnUiThread {
            result.success(email)
        }
    }

    fun getDirectProducts(refresh: Boolean, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = manager?.getProductList(refresh)
            activity?.runOnUiThread {
                result.success(response?.toJson())
            }
        }
    }


    /*
     * Each handler below parses one JSON argument, passes it to manager and replies to Dart with
     * the returned object's JSON.
     */

    private suspend fun deleteFavouriteProduct(productJson: String?, result: MethodChannel.Result) {
        // A null argument becomes an empty string, so the parser always gets a String. Anything
        // the parser returns as null is answered with an empty string, and manager is never
        // called.
        val product = Product.fromJson(productJson ?: "")
        if (product == null) {
            activity?.runOnUiThread { result.success("") }
            return
        }
        val ret = manager?.deleteFavouriteProduct(product)
        // ret?.toJson() gives null when manager is null or returns null. That reply is distinct
        // from the empty-string reply for bad input.
        activity?.runOnUiThread { result.success(ret?.toJson()) }
    }

    private suspend fun registerExternalProduct(productJson: String?, userId: Long, result: MethodChannel.Result) {
        val product = Product.fromJson(productJson ?: "")
        if (product == null) {
            activity?.runOnUiThread { result.success("") }
            return
        }
        // userId is the productId from registerProduct, passed after the parsed product.
        val ret = manager?.saveExternalProduct(product, userId)
        activity?.runOnUiThread { result.success(ret?.toJson()) }
    }

    private suspend fun sendCreateCiBoOrderPayload(orderPayloadJson: String?, result: MethodChannel.Result) {
        // Decoded with decodeFromString, where the other handlers use fromJson or parse. The null
        // check that follows works the same way.
        val orderPayload = CreateCiBoOrderPayload.decodeFromString(orderPayloadJson ?: "")
        if (orderPayload == null) {
            activity?.runOnUiThread { result.success("") }
            return
        }
        val ret = manager?.sendCreateCiBoOrderPayload(orderPayload)
        activity?.runOnUiThread { result.success(ret?.toJson()) }
    }

    private suspend fun sendCreateOrderResultPayload(
        resultPayloadJson: String?,
        result: MethodChannel.Result
    ) {
        // Same three outcomes as the other handlers: an empty string for bad input, null for a
        // missing manager or response, and JSON otherwise.
        val orderResultPayload = CreateOrderResultPayload.fromJson(resultPayloadJson ?: "")
        if (orderResultPayload == null) {
            activity?.runOnUiThread { result.success("") }
            return
        }
        val ret = manager?.sendCreateOrderResultPayload(orderResultPayload)
        activity?.runOnUiThread { result.success(ret?.toJson()) }
    }

    private suspend fun uploadTicketEntitlement(entitlementJson: String?, result: MethodChannel.Result) {
        val entitlementUploadData = EntitlementUploadData.fromJson(entitlementJson ?: "")
        if (entitlementUploadData == null) {
            activity?.runOnUiThread { result.success("") }
            return
        }
        // Only the parsed EntitlementUploadData reaches manager; the raw string is not passed on.
        val ret = manager?.uploadTicketEntitlement(entitlementUploadData)
        activity?.runOnUiThread { result.success(ret?.toJson()) }
    }

    private suspend fun validateProduct(
        productJson: String?,
        doRemote: Boolean,
        withPaymentForm: Boolean,
        result: MethodChannel.Result
    ) {
        val product = Product.fromJson(productJson ?: "")
        if (product == null) {
            activity?.runOnUiThread { result.success("") }
            return
        }
        // Both flags are forwarded unchanged, after the product, in the order doRemote then
        // withPaymentForm.
        val ret = manager?.validateProduct(product, doRemote, withPaymentForm)
        activity?.runOnUiThread { result.success(ret?.toJson()) }
    }

    private suspend fun validateProductDataForm(dataFormJson: String?, result: MethodChannel.Result) {
        val dataForm = DefaultProductDataForm.fromJson(dataFormJson ?: "")
        if (dataForm == null) {
            activity?.runOnUiThread { result.success("") }
            return
        }
        // Called only with a DefaultProductDataForm that parsed successfully.
        val ret = manager?.validateProductDataForm(dataForm)
        activity?.runOnUiThread { result.success(ret?.toJson()) }
    }

    private suspend fun getProductFromCredit(creditTicketJson: String?, result: MethodChannel.Result) {
        // Parsed with CreditMyTicket.parse. A null result is answered with an empty string before
        // manager is called.
        val creditTicket = CreditMyTicket.parse(creditTicketJson ?: "")
        if (creditTicket == null) {
            activity?.runOnUiThread { result.success("") }
            return
        }
        val ret = manager?.getProductFromCredit(creditTicket)
        activity?.runOnUiThread { result.success(ret?.toJson()) }
    }

    /*
     * The jobs that run the handlers above as coroutine bodies.
     */

    internal class DeleteFavouriteProductContinuation(
        private val json: String,
        private val result: MethodChannel.Result,
        private val manager: FlutterTicketManager,
    ) : suspend (CoroutineScope) -> Unit {
        /**
         * Implementing the suspend function type lets an instance be passed as launch's block. The
         * scope argument is ignored, and the call reaches the private handler because a nested
         * class can use its outer class's private members.
         */
        override suspend fun invoke(scope: CoroutineScope) = manager.deleteFavouriteProduct(json, result)
    }

    /**
     * Holds the raw credit string until the coroutine runs, so no parsing happens on the caller's
     * thread.
     */
    internal class GetProductFromCreditContinuation(
        private val json: String,
        private val result: MethodChannel.Result,
        private val manager: FlutterTicketManager,
    ) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) = manager.getProductFromCredit(json, result)
    }

    internal class SaveExternalProductContinuation(
        private val json: String,
        private val result: MethodChannel.Result,
        private val manager: FlutterTicketManager,
        private val userId: Long,
    ) : suspend (CoroutineScope) -> Unit {
        /**
         * userId carries the productId given to registerProduct.
         */
        override suspend fun invoke(scope: CoroutineScope) = manager.registerExternalProduct(json, userId, result)
    }

    /**
     * Stores only the JSON, the Result and the owning instance, and has no extra parameters.
     */
    internal class SendCreateCiBoOrderPayloadContinuation(
        private val json: String,
        private val result: MethodChannel.Result,
        private val manager: FlutterTicketManager,
    ) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) = manager.sendCreateCiBoOrderPayload(json, result)
    }

    /**
     * Forwards to sendCreateOrderResultPayload, which decodes the string with
     * CreateOrderResultPayload.fromJson.
     */
    internal class SendCreateOrderResultPayloadContinuation(
        private val json: String,
        private val result: MethodChannel.Result,
        private val manager: FlutterTicketManager,
    ) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) = manager.sendCreateOrderResultPayload(json, result)
    }

    /**
     * Defers the upload data string to uploadTicketEntitlement, which parses it inside the
     * coroutine.
     */
    internal class UploadTicketEntitlementContinuation(
        private val json: String,
        private val result: MethodChannel.Result,
        private val manager: FlutterTicketManager,
    ) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) = manager.uploadTicketEntitlement(json, result)
    }

    internal class ValidateProductContinuation(
        private val json: String,
        private val result: MethodChannel.Result,
        private val manager: FlutterTicketManager,
        private val doRemote: Boolean,
        private val withPaymentForm: Boolean,
    ) : suspend (CoroutineScope) -> Unit {
        /**
         * The only continuation holding two flags. They are stored at construction and forwarded
         * in the same order on each invocation.
         */
        override suspend fun invoke(scope: CoroutineScope) = manager.validateProduct(json, doRemote, withPaymentForm, result)
    }

    internal class ValidateProductDataFormContinuation(
        private val json: String,
        private val result: MethodChannel.Result,
        private val manager: FlutterTicketManager,
    ) : suspend (CoroutineScope) -> Unit {
        /**
         * Forwards the product-form JSON to validateProductDataForm, which replies with an empty
         * string when DefaultProductDataForm cannot parse it.
         */
        override suspend fun invoke(scope: CoroutineScope) = manager.validateProductDataForm(json, result)
    }
}
