/*
 * Exercises the ticketing plugin end to end over the method channel through DartSide. It covers
 * setup and session, product lists and their cache, product validation, cart dependencies and the
 * clock-tamper lock. In every test init must come first, configuring backends that all point at
 * dart.backend. After that, setup methods answer an empty string on success, while most others
 * answer a JSON LibResult read through value() or errorCode(). Side effects are checked through
 * dart.backend.log, which records each request the plugin sent, and through files in the
 * activity's files directory, which outlive a re-init.
 */
package ticket.plugin

import host.DartSide
import host.Reply
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class TicketingPluginTest {
    private val dart = DartSide.launch()
    private val channel = "belteria.ticketing/ticketingMethods"

    @After
    fun close() = dart.close()

    private fun call(method: String, arguments: Any? = null): Any? {
        val reply = dart.call(channel, method, arguments)
        // The reply goes into the assertion message so that a failing call shows its error before
        // the cast would throw.
        assertTrue("$method: $reply", reply is Reply.Success)
        return (reply as Reply.Success).value
    }

    /** A LibResult reply: its value, or fails on its error. */
    private fun value(method: String, arguments: Any? = null): JsonElement {
        val result = Json.parseToJsonElement(call(method, arguments) as String).jsonObject
        assertNull("$method: $result", result["error"])
        return result["value"]!!
    }

    /**
     * Reads error.code as an int and throws if the reply has no error, so it suits only calls that
     * are expected to fail.
     */
    private fun errorCode(method: String, arguments: Any?): Int =
        Json.parseToJsonElement(call(method, arguments) as String).jsonObject["error"]!!.jsonObject["code"]!!.jsonPrimitive.int

    /**
     * Returns the raw channel reply, which is "" on success. A test may call it again with another
     * customerKey to get a new manager for that customer.
     */
    private fun init(customerKey: String) = call("init", mapOf(
        "efaBackend" to """{"key":"efa","protocol":"http","host":"127.0.0.1","port":${dart.backend.baseUrl.substringAfterLast(':')},"path":"/tariff"}""",
        "personalizationBackend" to """{"key":"p","baseUrl":"${dart.backend.baseUrl}/personalization"}""",
        "shopBackend" to """{"key":"s","client":"app","organisation":"org","baseUrl":"${dart.backend.baseUrl}","voucherDir":"Voucher","shopDir":"TicketShop"}""",
        "directProductListUrl" to "${dart.backend.baseUrl}/productlists/direct.json",
        "fromTripProductListUrl" to "${dart.backend.baseUrl}/productlists/trip.json",
        "customerKey" to customerKey,
        "isDebugMode" to false,
    ))

    private fun ids(list: JsonElement) = list.jsonArray.map { it.jsonObject["efaId"]!!.jsonPrimitive.content }

    /**
     * Counts the GET requests for one product list file so far, which tells a cache hit from a
     * refetch.
     */
    private fun listFetches(name: String) = dart.backend.log.count { it == "GET /productlists/$name.json" }

    @Test
    fun setupAndSession() {
        assertEquals("1.6.18", call("getVersionNumber"))
        assertEquals("", init("vrn"))
        assertEquals("", call("setLanguage", mapOf("languageCode" to "en")))
        assertEquals("", call("setConsoleLoggingEnabled", mapOf("isDebugMode" to true)))
        // After console logging is enabled, at least one log file path is reported.
        assertTrue((call("getLogFilePaths") as List<*>).isNotEmpty())

        // Before login there is no session, so no token is returned.
        assertNull(call("getAccessToken"))
        assertEquals("", call("login", mapOf("token" to "t-1", "validToInSecondsSinceNow" to "3600")))
        assertEquals("t-1", call("getAccessToken"))
        val deviceId = call("getDeviceId") as String
        assertTrue(deviceId.isNotEmpty())
        // isLocked arrives as primitive text and is compared after toBoolean; it is false while no
        // tamper is recorded.
        assertEquals(false, Json.parseToJsonElement(call("getSecurityStatus") as String).jsonObject["isLocked"]!!.jsonPrimitive.content.toBoolean())
        assertEquals("", call("clearCache"))
        assertEquals("", call("logout"))
        assertNull(call("getAccessToken"))

        // another customer: a new manager, with the device id it keeps in the app's files
        assertEquals("", init("weca"))
        assertTrue((call("getDeviceId") as String).isNotEmpty())
        // With validity "0" the session expires at once: login still answers "", yet
        // getAccessToken finds no token.
        assertEquals("", call("login", mapOf("token" to "t-2", "validToInSecondsSinceNow" to "0")))
        assertNull("an expired login is no session", call("getAccessToken"))
    }

    @Test
    fun productCatalogue() {
        init("vrn")
        call("setLanguage", mapOf("languageCode" to "en"))
        // updateProductList true fetches the list file, and the ids keep the file's order.
        val direct = value("directProducts", mapOf("updateProductList" to true))
        assertEquals(listOf("EZ", "TK", "FR", "ZU", "DT"), ids(direct))
        // The description is in English because setLanguage was called with "en" before the list
        // was read.
        assertEquals("Single ticket", direct.jsonArray[0].jsonObject["description"]!!.jsonPrimitive.content)
        // The trip-result and external lists are read from their own sources and hold fewer
        // products than the direct list.
        assertEquals(listOf("EZ", "DT"), ids(value("tripResultsProducts", mapOf("updateProductList" to true))))
        assertEquals(listOf("DT"), ids(value("externalProductList", mapOf("updateExternalProductList" to true))))
    }

    @Test
    fun productValidation() {
        init("vrn")
        val single = value("directProducts", mapOf("updateProductList" to false)).jsonArray[0]
        // The first validation, with isDirectPurchase false, only selects the active child. The
        // second takes that validated product with isDirectPurchase true and adds price and
        // validity.
        val validated = value("validateProduct", mapOf("product" to single.toString(), "isDirectPurchase" to false, "isExternal" to false))
        assertEquals("EZ", validated.jsonObject["activeChildProduct"]!!.jsonObject["efaId"]!!.jsonPrimitive.content)
        // validated remotely, the product gets the EFA's ticket detail and price
        val priced = value("validateProduct", mapOf("product" to validated.toString(), "isDirectPurchase" to true, "isExternal" to false))
        // The price is read as primitive text and parsed, and is compared within 0.001.
        assertEquals(2.5, priced.jsonObject["mainTicketDetail"]!!.jsonObject["priceBrutto"]!!.jsonPrimitive.content.toDouble(), 0.001)
        // the EFA's times are in the tariff's zone: the single ticket is valid from now, for 90 minutes
        val (from, to) = listOf("validFrom", "validTo").map { Instant.parse(priced.jsonObject["mainTicketDetail"]!!.jsonObject[it]!!.jsonPrimitive.content) }
        // Two minutes of slack allows for the test's own run time between validation and this
        // check.
        assertTrue("$from", Duration.between(Instant.now(), from).abs() < Duration.ofMinutes(2))
        assertEquals(Duration.ofMinutes(90), Duration.between(from, to))

        // A form naming EZ with currency "1", reused by the purchasability checks below.
        val form = """{"efaId":"EZ","currency":"1"}"""
        assertEquals("EZ", value("validateProductDataForm", mapOf("productDataForm" to form)).jsonObject["efaId"]!!.jsonPrimitive.content)
        // the validators match a form by the id's part before "-", as the purchasable checks do
        assertEquals("EZ", value("validateProductDataForm", mapOf("productDataForm" to """{"efaId":"EZ-3"}""")).jsonObject["efaId"]!!.jsonPrimitive.content)
        // isDirectlyPurchasable answers a plain boolean rather than a LibResult, and an unknown id
        // such as XX gives false.
        assertEquals(true, call("isDirectlyPurchasable", mapOf("productDataForm" to form)))
        assertEquals(false, call("isDirectlyPurchasable", mapOf("productDataForm" to """{"efaId":"XX"}""")))
        assertEquals(true, call("isFromTripResultPurchasable", mapOf("productDataForm" to form)))

        // The credit's ticketClass TK selects the product with efaId TK, and its fixed dates do
        // not need to be current for the lookup.
        val credit = """{"ticketId":"1","tariff":"VRN","ticketClass":"TK","bookingDate":"2026-01-01T00:00:00Z","validFrom":"2026-01-01T00:00:00Z","validTo":"2026-01-02T00:00:00Z"}"""
        assertEquals("TK", value("getProductFromCredit", mapOf("creditMyTicket" to credit)).jsonObject["efaId"]!!.jsonPrimitive.content)
    }

    @Test
    fun productListIsCachedUntilRefreshed() {
        init("vrn")
        // Two reads with updateProductList false fetch the file once, and the third read with true
        // fetches it again.
        value("directProducts", mapOf("updateProductList" to false))
        value("directProducts", mapOf("updateProductList" to false))
        assertEquals(1, listFetches("direct"))
        value("directProducts", mapOf("updateProductList" to true))
        assertEquals(2, listFetches("direct"))
    }

    /** A product of the direct list, valid for the next day, as the validation leaves it. */
    private fun validFor(product: JsonElement, from: Instant): String = JsonObject(product.jsonObject + ("mainTicketDetail" to buildJsonObject {
        // The fixed price and window replace any mainTicketDetail the product had, because map
        // plus overwrites an existing key.
        put("priceBrutto", 5.0)
        put("validFrom", from.toString())
        put("validTo", from.plusSeconds(86_400).toString())
    })).toString()

    @Test
    fun cartChecksTicketDependencies() {
        init("vrn")
        val products = value("directProducts", mapOf("updateProductList" to true)).jsonArray.associateBy { it.jsonObject["efaId"]!!.jsonPrimitive.content }
        val now = Instant.now()
        // The supplement starts an hour from now, inside the window of the day ticket that starts
        // now.
        val supplement = validFor(products["ZU"]!!, now.plusSeconds(3_600))

        // the supplement needs a day ticket in the cart for its start
        assertEquals(5, errorCode("addToShoppingCart", mapOf("product" to supplement)))
        // Adding TK returns the whole cart, which now also holds FR added with it, in the order TK
        // then FR.
        val cart = value("addToShoppingCart", mapOf("product" to validFor(products["TK"]!!, now)))
        assertEquals("the day ticket brings its bonus ticket", listOf("TK", "FR"), cart.jsonObject["cartItems"]!!.jsonArray.map { it.jsonObject["product"]!!.jsonObject["efaId"]!!.jsonPrimitive.content })
        // With TK in the cart, the supplement that failed before is accepted.
        value("addToShoppingCart", mapOf("product" to supplement))

        // removing the day ticket takes the supplement and the bonus ticket with it
        val dayTicket = Json.parseToJsonElement(call("getShoppingCart") as String).jsonObject["value"]!!.jsonObject["cartItems"]!!.jsonArray[0]
        assertEquals("", call("removeItemFromShoppingCart", mapOf("shoppingCartItem" to dayTicket.toString())))
        // Reading the cart again after the single removal shows that FR and ZU went with TK.
        val left = Json.parseToJsonElement(call("getShoppingCart") as String).jsonObject["value"]!!.jsonObject["cartItems"]!!.jsonArray
        assertTrue(left.toString(), left.isEmpty())
    }

    @Test
    fun clockTamperLocksTheShopOfTheCustomerThatHasIt() {
        // the last time the app saw lies a day ahead: the clock was set back
        val stored = File(dart.activity.filesDir, "shop/storage/dateTimeTemper.json")
        stored.parentFile!!.mkdirs()
        // The stored timestamp lies a day after the real time, with tamperDetected still false.
        stored.writeText("""{"timestamp":"${Instant.now().plusSeconds(86_400)}","tamperDetected":false}""")

        init("vrn")
        // Under customer key vrn the same file leaves the shop unlocked, while under weca it is
        // reported locked with reason DateTimeTamper.
        assertFalse(Json.parseToJsonElement(call("getSecurityStatus") as String).jsonObject["isLocked"]!!.jsonPrimitive.content.toBoolean())

        init("weca")
        val status = Json.parseToJsonElement(call("getSecurityStatus") as String).jsonObject
        assertEquals("true", status["isLocked"]!!.jsonPrimitive.content)
        assertEquals("DateTimeTamper", status["reason"]!!.jsonPrimitive.content)
        val product = value("directProducts", mapOf("updateProductList" to true)).jsonArray[0]
        // While locked, adding to the cart fails with error code 28.
        assertEquals(28, errorCode("addToShoppingCart", mapOf("product" to product.toString())))

        // the lock outlives the manager, even once the clock is right again
        stored.writeText(stored.readText().replace(Regex("\"timestamp\":\"[^\"]*\""), "\"timestamp\":\"${Instant.now().minusSeconds(60)}\""))
        init("weca")
        // A fresh manager for weca still reports the lock.
        assertEquals("true", Json.parseToJsonElement(call("getSecurityStatus") as String).jsonObject["isLocked"]!!.jsonPrimitive.content)
    }
}
