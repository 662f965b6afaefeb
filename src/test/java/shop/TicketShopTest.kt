/*
 * Runs the shop's jobs end to end: each call goes over the "belteria.ticketing/ticketingMethods"
 * channel to the local backend's shop, tariff, personalization and product-list routes. start must
 * run first, since it calls init with every backend's settings and then logs in unless no token is
 * given. Most replies are LibResult JSON read with value or error. Products are built from the
 * direct product list the way validation would leave them. Each test gets a fresh DartSide, closed
 * afterwards. One test changes ShopRoutes.orderReplyDelayMillis, which is shared state, and it
 * resets the value in a finally block.
 */
package shop

import backend.ShopRoutes
import host.DartSide
import host.Reply
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

/** The shop's jobs, from the start over the ticketing channel, against the shop stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class TicketShopTest {
    private val dart = DartSide.launch()
    private val channel = "belteria.ticketing/ticketingMethods"

    @After
    fun close() = dart.close()

    private fun call(method: String, arguments: Any? = null): Any? {
        val reply = dart.call(channel, method, arguments)
        // The reply is part of the failure message, so an error reply shows its content.
        assertTrue("$method: $reply", reply is Reply.Success)
        return (reply as Reply.Success).value
    }

    private fun result(method: String, arguments: Any? = null) = Json.parseToJsonElement(call(method, arguments) as String).jsonObject

    /** The value of a LibResult reply; fails on its error. */
    private fun value(method: String, arguments: Any? = null): JsonElement =
        result(method, arguments).also { assertTrue("$method: $it", it["error"] == null) }["value"]!!

    /** The error code of a LibResult reply. */
    private fun error(method: String, arguments: Any? = null): Int =
        result(method, arguments)["error"]!!.jsonObject["code"]!!.jsonPrimitive.content.toInt()

    private fun start(token: String? = "customer-1") {
        val base = dart.backend.baseUrl
        // The EFA backend takes host and port separately: the port is the part of the backend URL
        // after its last colon.
        call("init", mapOf(
            "efaBackend" to """{"key":"efa","protocol":"http","host":"127.0.0.1","port":${base.substringAfterLast(':')},"path":"/tariff"}""",
            "personalizationBackend" to """{"key":"p","baseUrl":"$base/personalization"}""",
            "shopBackend" to """{"key":"s","client":"app","organisation":"org","baseUrl":"$base/shop","voucherDir":"Voucher","shopDir":"TicketShop"}""",
            "directProductListUrl" to "$base/productlists/direct.json",
            "fromTripProductListUrl" to "$base/productlists/trip.json",
            "customerKey" to "vrn",
            "isDebugMode" to false,
        ))
        // The login is valid for 3600 seconds, passed as a string; start(token = null) leaves the
        // session logged out, for the guest flows.
        if (token != null) call("login", mapOf("token" to token, "validToInSecondsSinceNow" to "3600"))
    }

    /** A product of the direct list as validation leaves it: its first child chosen, valid from [from]. */
    private fun product(efaId: String, validity: String = "DAY", from: Instant = Instant.now()): String {
        // Reads the list already loaded, without updating it. first throws if no product has that
        // efaId.
        val product = value("directProducts", mapOf("updateProductList" to false)).jsonArray.first { it.jsonObject["efaId"]!!.jsonPrimitive.content == efaId }.jsonObject
        val child = product["childProducts"]!!.jsonArray[0].jsonObject
        val detail = buildJsonObject {
            // The price is the child's price total, and the window is one day (86,400 seconds)
            // from the given start.
            put("priceBrutto", child["price"]!!.jsonObject["total"]!!.jsonPrimitive.content.toDouble())
            put("timeValidity", validity)
            put("validFrom", from.toString())
            put("validTo", from.plusSeconds(86_400).toString())
        }
        // Later entries of a map sum replace earlier keys. The product gets this detail as
        // mainTicketDetail, and its first child gets it as ticketDetail and becomes the active
        // child.
        return JsonObject(product + ("mainTicketDetail" to detail) + ("activeChildProduct" to JsonObject(child + ("ticketDetail" to detail)))).toString()
    }

    private val JsonElement.o get() = jsonObject
    /**
     * Fails with a NullPointerException when the key is missing, which fails the test at that
     * point.
     */
    private operator fun JsonElement.get(key: String) = jsonObject[key]!!
    private val JsonElement.s get() = jsonPrimitive.content

    private fun cart() = value("getShoppingCart")

    @Test
    fun cartAndVouchers() {
        start()
        val cart = value("addToShoppingCart", mapOf("product" to product("EZ")))
        assertEquals("2.5", cart["totalPrice"].s)
        value("addToShoppingCart", mapOf("product" to product("EZ")))
        assertEquals(2, cart()["cartItems"].jsonArray.size)

        assertEquals("3", value("checkVoucher", mapOf("voucherCode" to "CART-10"))["VoucherType"].s)
        // A voucher code the shop refuses comes back as error code -1104, not as a value.
        assertEquals(-1104, error("checkVoucher", mapOf("voucherCode" to "OLD-5")))
        // CART-10 takes 5.0 down to 4.5, ten percent off. clearVoucher then restores the full 5.0.
        assertEquals("4.5", value("applyVoucherCode", mapOf("voucherCode" to "CART-10"))["totalPrice"].s)
        assertEquals("", call("clearVoucher"))
        assertEquals("5.0", cart()["totalPrice"].s)

        val items = cart()["cartItems"].jsonArray
        // Removes one item, passed as the item's own JSON from the cart. The next call removes the
        // rest, passed as an array.
        assertEquals("", call("removeItemFromShoppingCart", mapOf("shoppingCartItem" to items[0].toString())))
        assertEquals(1, cart()["cartItems"].jsonArray.size)
        assertEquals("", call("removeItemsFromShoppingCart", mapOf("shoppingCartItems" to JsonArray(items.drop(1)).toString())))
        value("addToShoppingCart", mapOf("product" to product("EZ")))
        assertEquals("", call("clearShoppingCart"))
        assertTrue(cart()["cartItems"].jsonArray.isEmpty())

        val ciBo = value("sendCreateCiBoOrderPayload", mapOf("createCiBoOrderPayload" to """{"NumAdults":2}"""))["orderId"].s
        // getBestPriceTickets takes the order id string itself as its argument, not a map. The
        // order's two passengers match NumAdults 2.
        val best = value("getBestPriceTickets", ciBo)
        assertEquals(2, best["currentOrder"]["passengers"].jsonArray.size)
        // Right after the check-in order above, the delete check reports an active check-in.
        assertEquals("true", value("checkDeleteDependencies")["HasActiveCheckin"].s)
    }

    private fun purchase(efaId: String, validity: String = "DAY"): JsonElement {
        value("addToShoppingCart", mapOf("product" to product(efaId, validity)))
        // Buys a cart holding this one product and returns the first order of the reply.
        return value("purchaseShoppingCart", mapOf("payPalRequestId" to "pp-1"))["Orders"].jsonArray[0]
    }

    @Test
    fun loggedInPurchase() {
        start()
        value("addToShoppingCart", mapOf("product" to product("EZ")))
        value("applyVoucherCode", mapOf("voucherCode" to "TEN-EURO"))
        val reply = value("purchaseShoppingCart", mapOf("payPalRequestId" to "pp-1"))
        val order = reply["Orders"].jsonArray[0]
        // the shop takes the order, priced from its list less the voucher, and waits for the payment provider
        assertEquals("0.0", order["Price"].s)
        assertEquals("4", order["OrderStatus"].s)
        // The payment redirect ends with the order's Id.
        assertTrue(reply["RedirectUrl"].s.endsWith("/Pay/${order["Id"].s}"))
        assertTrue(cart()["cartItems"].jsonArray.isEmpty())

        // no run completes the payment: the shop answers the order unpaid
        assertEquals(-1101, error("sendCreateOrderResultPayload", mapOf("createOrderResultPayload" to """{"PaymentId":"p-1","TicketOderIds":"${order["Id"].s}"}""")))
        assertEquals("null", value("getCustomerInfo")["paymentInfo"].toString())
        assertEquals(402, error("downloadPdfInvoice", mapOf("id" to order["Id"].s)))
    }

    @Test
    fun guestOrder() {
        start(token = null)
        val reply = value("purchaseGuestOrder", mapOf("product" to product("EZ"), "paymentProvider" to 1, "paymentMethod" to 9, "voucherCode" to "TEN-EURO"))
        // The guest order's id is the last path segment of its redirect URL.
        val orderId = reply["redirectUrl"].s.substringAfterLast('/')
        assertEquals(-1101, error("validateGuestOrder", mapOf("orderId" to orderId, "product" to product("EZ"))))
        assertEquals(-1101, error("confirmGuestOrder", mapOf("orderId" to orderId, "ticketOwner" to """{"FirstName":"Ann","LastName":"Lee"}""", "payer" to null)))
        // Exactly these three shop requests, in this order, for one guest purchase.
        assertEquals(listOf("POST /shop/TicketShop/CreateGuestOrder", "POST /shop/TicketShop/ValidateGuestOrder", "POST /shop/TicketShop/ConfirmGuestOrder"),
            dart.backend.log.filter { it.contains("/shop/") })
        // the voucher paid the order's 2.50
        call("login", mapOf("token" to "customer-1", "validToInSecondsSinceNow" to "3600"))
        // The login is needed only to check the voucher: 2.5, the EZ price, has been used from it.
        assertEquals("2.5", value("checkVoucher", mapOf("voucherCode" to "TEN-EURO"))["UsedPrice"].s)
    }

    @Test
    fun checkInOrder() {
        start()
        value("applyVoucherCode", mapOf("voucherCode" to "CIBO-ADULT"))
        val order = value("sendCreateCiBoOrderPayload", mapOf("createCiBoOrderPayload" to """{"NumAdults":1,"NumBikes":1}"""))
        val details = value("getCiBoTicketDetails", mapOf("id" to order["orderId"].s))
        assertEquals(order["orderId"].s, details["ID"].s)
        // The check-in order's details carry the CIBO-ADULT voucher, 2.0 for its one adult.
        assertEquals("2.0", details["Voucher"].s)
    }

    @Test
    fun purchasedTickets() {
        start()
        val order = purchase("EZ")
        // forceReload fetches the list again from the server. Each entry is a pair whose second
        // element is the ticket.
        val tickets = value("getPurchasedTicketsV2", mapOf("timeFilterMask" to 7, "ticketFilterMask" to 15, "forceReload" to true)).jsonArray
        assertEquals(1, tickets.size)
        val ticket = tickets[0].jsonArray[1]
        assertEquals(order["Id"].s, ticket["orderId"].s)
        // the order is unpaid: no barcode, no activation
        assertEquals(1, error("requestTicketBarcode", mapOf("id" to ticket["ticketItemId"].s.toInt())))
        assertEquals(402, error("activateTicket", mapOf("ticket" to ticket.toString())))
        // guest orders kept on the device are handed over
        assertEquals("", call("logout"))
        val guest = value("purchaseGuestOrder", mapOf("product" to product("EZ"), "paymentProvider" to 1, "paymentMethod" to 9, "voucherCode" to null))
        val guestOrder = guest["redirectUrl"].s.substringAfterLast('/')
        // After logout, the guest order just made is among the tickets that transferTickets
        // returns.
        assertTrue(value("transferTickets").jsonArray.any { it.jsonArray[1]["orderId"].s == guestOrder })
    }

    @Test
    fun subscriptions() {
        start()
        // A TK product with YEAR validity; its first ticket's class is what the subscription calls
        // take.
        val abo = purchase("TK", validity = "YEAR")["Tickets"].jsonArray[0]
        val ticketClass = abo["TicketClass"].s
        assertTrue(value("getSubscriptionInfo", mapOf("ticketClass" to ticketClass))["BillingDate"].s.isNotEmpty())
        val end = value("getSubscriptionContractEnd", mapOf("ticketClass" to ticketClass)).s
        assertEquals("true", value("sendCancelSubscriptionRequest", mapOf("ticketId" to abo["Id"].s))["Success"].s)
        // The contract end values are compared as strings, so the check needs both to share one
        // sortable format. Cancelling must move the end earlier.
        assertTrue(value("getSubscriptionContractEnd", mapOf("ticketClass" to ticketClass)).s < end)
        // An unknown ticket class gives error -1105.
        assertEquals(-1105, error("getSubscriptionInfo", mapOf("ticketClass" to "none")))
    }

    @Test
    fun homezones() {
        start()
        assertEquals(3, value("getHomezoneList").jsonArray.size)
        // A known homezone is added, and an unknown identifier gives error 404.
        assertTrue(result("addMyHomezone", mapOf("identifier" to "HZ-200"))["error"] == null)
        assertEquals(404, error("addMyHomezone", mapOf("identifier" to "HZ-999")))
        assertEquals("true", value("getMyHomezones").jsonArray.single()["active"].s)
        assertTrue(result("disableMyHomezone", mapOf("identifier" to "HZ-200"))["error"] == null)
        // Disabling keeps the homezone listed, with active false.
        assertEquals("false", value("getMyHomezones").jsonArray.single()["active"].s)
    }

    @Test
    fun checkInOrderVoucherRules() {
        start()
        // Each call creates a new check-in order with the given payload under the voucher applied
        // at that time, and returns the Voucher field of its details.
        fun voucherOn(payload: String) = value("getCiBoTicketDetails", mapOf("id" to
            value("sendCreateCiBoOrderPayload", mapOf("createCiBoOrderPayload" to payload))["orderId"].s))["Voucher"].s
        // a bicycle voucher counts only with a bicycle on board, a cart voucher never
        value("applyVoucherCode", mapOf("voucherCode" to "CIBO-BIKE"))
        // With no bicycle the bicycle voucher counts 0.0; with one it counts 1.0.
        assertEquals("0.0", voucherOn("""{"NumAdults":1,"NumBikes":0}"""))
        assertEquals("1.0", voucherOn("""{"NumAdults":1,"NumBikes":1}"""))
        // an adult voucher counts only with an adult on board, and an absent count is none
        value("applyVoucherCode", mapOf("voucherCode" to "CIBO-ADULT"))
        // With no NumAdults in the payload, the adult voucher counts 0.0.
        assertEquals("0.0", voucherOn("""{"NumBikes":1}"""))
        value("applyVoucherCode", mapOf("voucherCode" to "CART-10"))
        // A cart voucher counts 0.0 on a check-in order, even with an adult on board.
        assertEquals("0.0", voucherOn("""{"NumAdults":1}"""))
    }

    @Test
    fun purchaseWhoseReplyIsLostIsFoundInTheOrderList() {
        start()
        value("addToShoppingCart", mapOf("product" to product("EZ")))
        // the shop takes the order, but its reply comes after the app stopped waiting
        ShopRoutes.orderReplyDelayMillis = 16_000
        val reply = try { value("purchaseShoppingCart", mapOf("payPalRequestId" to "pp-1")) } finally { ShopRoutes.orderReplyDelayMillis = 0 }
        // The reply still holds the EZ order, found through the ListOrdersV2 request, and the cart
        // is emptied as after a normal purchase.
        assertEquals("EZ", reply["Orders"].jsonArray.single()["Tickets"].jsonArray[0]["TicketId"].s)
        assertTrue(dart.backend.log.contains("POST /shop/TicketShop/ListOrdersV2"))
        assertTrue(cart()["cartItems"].jsonArray.isEmpty())
    }
}
