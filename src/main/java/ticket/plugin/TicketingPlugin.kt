/*
 * Connects a Flutter app to a FlutterTicketManager over one method channel and one event channel.
 * onAttachedToEngine registers both channels and keeps the application context, and the activity
 * callbacks keep the current Activity. The "init" call builds the manager through
 * ProductListFactory and passes it that Activity and any open event sink. Every later call is
 * decoded from its argument map and forwarded to the manager. Until "init" has run,
 * ticketingHandler is null, so calls that only forward to it do nothing, while calls that reply
 * directly still answer.
 */
package ticket.plugin

import android.app.Activity
import android.content.Context
import http.EfaBackend
import http.PersonalizationBackend
import http.ShopBackend
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.jetbrains.annotations.NotNull
import ticketing.ProductListFactory

/**
 * Serves as the plugin entry point and as the method call handler, so every channel call from Dart
 * lands in onMethodCall.
 */
class TicketingPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * The Dart side must open its MethodChannel with exactly this name, or its calls never reach
     * this class.
     */
    private val methodChannelName = "belteria.ticketing/ticketingMethods"
    /**
     * The Dart side must open its EventChannel with exactly this name to receive the events pushed
     * through eventSink.
     */
    private val eventChannelName = "belteria.ticketing/ticketingEvents"

    /**
     * Set in onAttachedToEngine; onDetachedFromEngine reads it, so the engine must be attached
     * before it is detached.
     */
    private lateinit var methodChannel: MethodChannel
    /**
     * Stays null until "init" succeeds, and each later "init" replaces it with a new instance.
     */
    private var ticketingHandler: FlutterTicketManager? = null
    /**
     * Set by onAttachedToActivity or onReattachedToActivityForConfigChanges; "init" reads it, so
     * "init" throws if no activity has been attached yet.
     */
    private lateinit var activity: Activity
    /**
     * The application context, not the activity, so it stays valid across activity changes; "init"
     * and "getLogFilePaths" use it.
     */
    private lateinit var context: Context
    /**
     * Null whenever no Dart listener is subscribed to the event channel.
     */
    private var eventSink: EventSink? = null

    /**
     * Only the field is updated here; an existing handler gets the new activity only through
     * onReattachedToActivityForConfigChanges or a new "init".
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Registration order does not matter, because neither channel is used until Dart sends a call
     * or subscribes.
     */
    override fun onAttachedToEngine(@NotNull flutterPluginBinding: FlutterPluginBinding) {
        methodChannel = MethodChannel(
            flutterPluginBinding.flutterEngine.dartExecutor,
            methodChannelName
        )
        methodChannel.setMethodCallHandler(this)

        EventChannel(
            flutterPluginBinding.flutterEngine.dartExecutor.binaryMessenger,
            eventChannelName
        ).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventSink) {
                // The sink is kept here so that "init" can pass it to the handler it creates, and
                // it is given to any handler that already exists.
                eventSink = sink
                ticketingHandler?.listener = sink
            }

            // Clearing both references stops events from being sent to a stream that Dart has
            // closed.
            override fun onCancel(arguments: Any?) {
                eventSink = null
                ticketingHandler?.listener = null
            }
        })

        // Stored after the channels are set up; it is first read only when a call arrives.
        context = flutterPluginBinding.applicationContext
    }

    /**
     * Nothing is cleared, so activity keeps pointing at the last attached Activity.
     */
    override fun onDetachedFromActivity() {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    /**
     * Only the method handler is removed; the event channel's stream handler and ticketingHandler
     * are left as they are.
     */
    override fun onDetachedFromEngine(@NotNull binding: FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
    }

    /**
     * Dispatches on the method name. Each branch casts call.arguments to the shape that call
     * expects. A missing required key, or a value of another type, makes its cast throw. Unknown
     * method names are ignored.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getVersionNumber" -> result.success("1.6.18")
            "getFavouriteProducts" -> ticketingHandler?.getFavouriteProducts(result)
            "deleteFavouriteProduct" -> {
                // The generic map cast is unchecked; the individual value cast on the next line is
                // what fails if "product" is missing.
                val arguments = call.arguments as Map<String, String>
                ticketingHandler?.addProductByJson(arguments["product"] as String, result)
            }
            "addFavouriteProduct" -> {
                val arguments = call.arguments as Map<String, String>
                // "userId" arrives as a string and is parsed to Long, so "42" becomes 42L, an
                // absent key gives -1, and a non-numeric string throws NumberFormatException.
                ticketingHandler?.saveExternalProduct(
                    arguments["product"] as String,
                    arguments["userId"]?.toLong() ?: -1,
                    result
                )
            }
            "getProductFromCredit" -> {
                val arguments = call.arguments as Map<String, String>
                ticketingHandler?.creditMyTicket(arguments["creditMyTicket"] as String, result)
            }
            "disableMyHomezone" -> {
                val arguments = call.arguments as Map<String, String>
                // The !! makes a missing "identifier" throw instead of passing null on.
                ticketingHandler?.disableMyHomezone(result, arguments["identifier"]!!)
            }
            "addMyHomezone" -> {
                val arguments = call.arguments as Map<String, String>
                ticketingHandler?.addMyHomezone(result, arguments["identifier"]!!)
            }
            "activateTicket" -> {
                // The map is read as Map<String, Any>, but "ticket" must still be a String.
                val ticket = (call.arguments as Map<String, Any>)["ticket"] as String
                ticketingHandler?.saveMyTicket(ticket, result)
            }
            "getSecurityStatus" -> ticketingHandler?.getUserProfile(result)
            "getMyHomezones" -> ticketingHandler?.getMyHomezones(result)
            "getHomezoneList" -> ticketingHandler?.getHomezoneList(result)
            "getBestPriceTickets" -> {
                // This call's arguments are a bare string, not a map.
                val payload = call.arguments as String
                ticketingHandler?.getBestPriceTickets(payload, result)
            }
            "getFederatedActivationAuthorities" -> {
                val arguments = call.arguments as Map<String, String>
                ticketingHandler?.getFederatedActivationAuthorities(
                    arguments["federatedActivationBaseUrl"] as String,
                    result
                )
            }
            "clearShoppingCart" -> {
                // The empty-string reply is sent as soon as the call returns, and it is sent even
                // when no handler exists.
                ticketingHandler?.stopSession()
                result.success("")
            }
            "clearCache" -> {
                ticketingHandler?.startSession()
                result.success("")
            }
            "logout" -> {
                ticketingHandler?.logout()
                result.success("")
            }
            "getShoppingCart" -> result.success(ticketingHandler?.getSelectedTicketId())
            "init" -> {
                // Reads every setting first, then builds the manager; any missing or mistyped
                // entry throws before ticketingHandler is replaced.
                val arguments = call.arguments as Map<String, Any>
                val efaBackend =
                    EfaBackend.decodeFromString(arguments["efaBackend"] as String)
                val personalizationBackend = PersonalizationBackend.decodeFromString(
                    arguments["personalizationBackend"] as String
                )
                val shopBackend = ShopBackend.decodeFromString(
                    arguments["shopBackend"] as String
                )
                val directProductListUrl =
                    arguments["directProductListUrl"] as String
                val fromTripProductListUrl =
                    arguments["fromTripProductListUrl"] as String
                val customerKey = arguments["customerKey"] as String
                val isDebugMode = arguments["isDebugMode"] as Boolean
                // Applied before createProductList, so the chosen logging level is already set
                // when the product list is created.
                ProductListFactory.setDebugLogging(isDebugMode)
                val handler = FlutterTicketManager()
                handler.manager = ProductListFactory.createProductList(
                    customerKey,
                    personalizationBackend!!,
                    shopBackend!!,
                    efaBackend!!,
                    directProductListUrl,
                    fromTripProductListUrl,
                    context
                )
                // The previous handler, if any, is dropped here and gets no further calls.
                ticketingHandler = handler
                // Reads the lateinit activity, so this throws if no activity was ever attached.
                handler.activity = activity
                // Hands over a sink that Dart may have opened before "init", so events reach a
                // listener that subscribed earlier.
                ticketingHandler?.listener = eventSink
                result.success("")
            }
            "removeItemFromShoppingCart" -> {
                val arguments = call.arguments as Map<String, String>
                ticketingHandler?.addShoppingCartItem(arguments["shoppingCartItem"] as String, result)
            }
            "removeItemsFromShoppingCart" -> {
                val arguments = call.arguments as Map<String, String>
                ticketingHandler?.updateShoppingCartItem(
                    arguments["shoppingCartItems"] as String,
                    result
                )
            }
            "sendCreateOrderResultPayload" -> {
                val arguments = call.arguments as Map<String, String>
                ticketingHandler?.submitOrderResult(
                    arguments["createOrderResultPayload"] as String,
                    result
                )
            }
            "sendCreateCiBoOrderPayload" -> {
                val arguments = call.arguments as Map<String, String>
                ticketingHandler?.createCiBoOrder(
                    arguments["createCiBoOrderPayload"] as String,
                    result
                )
            }
            "login" -> {
                val arguments = call.arguments as Map<String, String>
                val token = arguments["token"] as String
                // The value is a decimal string. For example, "3600" becomes 3,600,000 below, and
                // a non-numeric string throws.
                val validToInSecondsSinceNow = arguments["validToInSecondsSinceNow"] as String
                // seconds to milliseconds
                ticketingHandler?.setAccessToken(token, validToInSecondsSinceNow.toLong() * 1000)
                result.success("")
            }
            "getAccessToken" -> ticketingHandler?.getCustomerNumber(result)
            "getDeviceId"-> ticketingHandler?.getUserEmail(result)
            "addToShoppingCart" -> {
                val arguments = call.arguments as Map<String, String>
                // "groupId" is passed without a cast, so it may be null when Dart omits it.
                ticketingHandler?.activateTicket(
                    arguments["product"] as String,
                    arguments["groupId"], result
                )
            }
            "getCustomerInfo" -> ticketingHandler?.getCustomerInfo(result)
            "purchaseShoppingCart" -> {
                val arguments = call.arguments as Map<String, String>
                // Optional; an absent key is passed on as null.
                val payPalRequestId = arguments["payPalRequestId"]
                ticketingHandler?.purchaseShoppingCart(
                    payPalRequestId,
                    result
                )
            }
            "purchaseGuestOrder" -> {
                val arguments = call.arguments as Map<String, Any>
                // "paymentProvider" and "paymentMethod" must arrive as 32-bit integers.
                // "voucherCode" may be absent and is then null.
                ticketingHandler?.addProductToCart(
                    arguments["product"] as String,
                    arguments["paymentProvider"] as Int,
                    arguments["paymentMethod"] as Int,
                    arguments["voucherCode"] as String?,
                    result
                )
            }
            "externalProductList" -> {
                val arguments = call.arguments as Map<String, Boolean>
                // Required; a missing key throws on the cast to Boolean.
                val updateExternalProductList = arguments["updateExternalProductList"] as Boolean
                ticketingHandler?.getExternalProductList(
                    updateExternalProductList,
                    result
                )
            }
            
            "getLogFilePaths" -> result.success(
                ProductListFactory.getAvailableProductNames(
                    context
                )
            )
            "setLanguage" -> {
                val arguments = call.arguments as Map<String, String>
                // The reply does not wait for any result from setLanguage.
                ticketingHandler?.setLanguage(arguments["languageCode"] as String)
                result.success("")
            }
            "checkVoucher" -> {
                val arguments = call.arguments as Map<String, String>
                ticketingHandler?.checkVoucher(arguments["voucherCode"] as String, result)
            }
            "applyVoucherCode" -> {
                val arguments = call.arguments as Map<String, String>
                ticketingHandler?.applyVoucherCode(arguments["voucherCode"] as String, result)
            }
            "clearVoucher" -> {
                // Replies with an empty string whether or not a handler exists.
                ticketingHandler?.endSession()
                result.success("")
            }
            "getPurchasedTicketsV2" -> {
                val arguments = call.arguments as Map<String, Any>
                // The date, index and maxNumber entries are optional and may be null. The two
                // masks and forceReload are required, and integer values must fit in 32 bits,
                // because a Long from the codec fails the Int cast.
                ticketingHandler?.getPurchasedTicketsV2(
                    arguments["fromDate"] as String?,
                    arguments["toDate"] as String?,
                    arguments["index"] as Int?,
                    arguments["maxNumber"] as Int?,
                    arguments["timeFilterMask"] as Int,
                    arguments["ticketFilterMask"] as Int,
                    arguments["forceReload"] as Boolean,
                    result
                )
            }

            "requestTicketBarcode" -> {
                val arguments = call.arguments as Map<String, Any>
                // The standard message codec delivers integers that fit in 32 bits as Int and
                // larger ones as Long, so both are taken as a Number.
                ticketingHandler?.requestBarcode((arguments["id"] as Number).toLong(), result)
            }
            "requestTicketEntitlements" -> {
                // The map is cast to a different value type for each read; the casts are
                // unchecked, so only the use of each value shows its real type. "id" may be null.
                val id = (call.arguments as Map<String, String>)["id"]
                val usage = (call.arguments as Map<String, Int>)["usage"]
                // Both flags default to false when absent, so {"id": "7"} gives enableDocument
                // false, forceReload false and usage null.
                val enableDocument = (call.arguments as Map<String, Boolean>)["enableDocument"] ?: false
                val forceReload = (call.arguments as Map<String, Boolean>)["forceReload"] ?: false
                ticketingHandler?.requestTicketEntitlements(
                    enableDocument,
                    usage,
                    id,
                    forceReload,
                    result
                )
            }
            "downloadTariffRegionGisObjects" -> {
                val arguments = call.arguments as Map<String, String>
                // Both "relationId" and "net" are required strings.
                ticketingHandler?.getTariffRegionGisObjects(
                    arguments["relationId"]
                            as String,
                    arguments["net"] as String, result
                )
            }

            "transferTickets" -> ticketingHandler?.transferTickets(result)
            "uploadTicketEntitlement" -> {
                val arguments = call.arguments as Map<String, Any>
                // The upload payload must be a string, even though the map allows any values.
                val uploadData = arguments["uploadData"] as String
                ticketingHandler?.uploadData(uploadData, result)
            }
            "validateGuestOrder" -> {
                val arguments = call.arguments as Map<String, String>
                ticketingHandler?.validateGuestOrder(
                    arguments["orderId"] as String,
                    arguments["product"] as String,
                    result
                )
            }
            "confirmGuestOrder" -> {
                val arguments = call.arguments as Map<String, String>
                // "payer" is optional and passed as null when absent; "ticketOwner" and "orderId"
                // are required.
                ticketingHandler?.addTicketOwner(
                    arguments["ticketOwner"] as String, arguments["payer"],
                    arguments["orderId"] as String, result
                )
            }
            "setConsoleLoggingEnabled" -> {
                val arguments = call.arguments as Map<String, Any>
                val isDebugMode = arguments["isDebugMode"] as Boolean
                // Works before "init", because it goes straight to ProductListFactory and not to
                // the handler.
                ProductListFactory.setDebugLogging(isDebugMode)
                result.success("")
            }
            "validateProductDataForm" -> {
                val arguments = call.arguments as Map<String, String>
                ticketingHandler?.loadProductForm(arguments["productDataForm"] as String, result)
            }
            "isDirectlyPurchasable" -> {
                val arguments = call.arguments as Map<String, String>
                val productDataForm = arguments["productDataForm"] as String
                ticketingHandler?.getProductsByForm(productDataForm, result)
            }
            "isFromTripResultPurchasable" -> {
                val arguments = call.arguments as Map<String, String>
                val productDataForm = arguments["productDataForm"] as String
                ticketingHandler?.isFromTripResultPurchasable(productDataForm, result)
            }
            "validateProduct" -> {
                val arguments = call.arguments as Map<String, Any>
                // All three entries are required, and the two flags must be Booleans.
                ticketingHandler?.processProductPayment(
                    arguments["product"] as String,
                    arguments["isDirectPurchase"] as Boolean,
                    arguments["isExternal"] as Boolean,
                    result
                )
            }
            "getExternalProducts" -> ticketingHandler?.getSavedExternalProducts(result)
            "deleteExternalProduct" -> {
                val arguments = call.arguments as Map<String, String>
                ticketingHandler?.deleteSavedExternalProduct(
                    arguments["externalMyTicketId"] as String, result
                )
            }
            "saveExternalProduct" -> {
                val arguments = call.arguments as Map<String, String>
                // Parses "userId" the same way as "addFavouriteProduct": missing gives -1, and
                // non-numeric input throws.
                ticketingHandler?.registerProduct(
                    arguments["product"] as String,
                    arguments["userId"]?.toLong() ?: -1,
                    result
                )
            }
            "checkDeleteDependencies" -> {
                // Takes no arguments; all input comes from the handler's own state.
                ticketingHandler?.checkDeleteDependencies(result)
            }
            "directProducts" -> {
                val arguments = call.arguments as Map<String, Boolean>
                // A missing "updateProductList" key throws on the cast to Boolean.
                val updateProductList = arguments["updateProductList"] as Boolean
                ticketingHandler?.getDirectProducts(updateProductList, result)
            }
            "downloadPdfInvoice"->{
                val arguments = call.arguments as Map<String, String>
                // The id is sent as a string and parsed here, so "123" becomes 123L, and a
                // non-numeric id throws.
                ticketingHandler?.downloadPdfInvoice((arguments["id"] as String).toLong(),result)
            }
            "getCiBoTicketDetails"->{
                val arguments = call.arguments as Map<String, String>
                ticketingHandler?.getCiBoTicketDetails((arguments["id"] as String), result)
            }
            "getSubscriptionContractEnd"->{
                val arguments = call.arguments as Map<String, String>
                // "ticketClass" is required and passed as a string.
                ticketingHandler?.getSubscriptionContractEnd((arguments["ticketClass"] as String), result)
            }
            "getSubscriptionInfo"->{
                val arguments = call.arguments as Map<String, String>
                ticketingHandler?.getSubscriptionInfo((arguments["ticketClass"] as String), result)
            }
            "tripResultsProducts" -> {
                val arguments = call.arguments as Map<String, Boolean>
                // Same rule as "directProducts": the flag must be present and Boolean.
                val updateProductList = arguments["updateProductList"] as Boolean
                ticketingHandler?.getTripResultsProducts(
                    updateProductList,
                    result
                )
            }
            "sendCancelSubscriptionRequest" -> {
                val arguments = call.arguments as Map<String, String>
                // "ticketId" is required; the handler replies through result.
                ticketingHandler?.sendCancelSubscription(
                    arguments["ticketId"] as String, result
                )
            }
            else -> {}
        }

    }

    /**
     * Runs after a configuration change such as rotation. Both the field and the live handler get
     * the new Activity, so the handler does not keep the destroyed one.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        ticketingHandler?.activity = activity
    }
}
