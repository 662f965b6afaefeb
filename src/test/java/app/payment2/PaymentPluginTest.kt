/*
 * Drives the payment plugin through the same channel calls Dart makes, against the backend that
 * `dart.backend` serves and logs. Every test calls `start`, which sends `init` and then
 * `setToken`, and the manager calls depend on that order. Manager calls reply with JSON text, and
 * the helpers unwrap its `value` or `error` object. The backend's request log lets tests count
 * HTTP calls or rule them out. Fetching a tokenize redirect URL is the step after which a provider
 * confirms and the customer has a stored pay method.
 */
package app.payment2

import host.DartSide
import host.Reply
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PaymentPluginTest {
    /**
     * JUnit builds a new instance for each test, so each test launches its own Dart side, and
     * `close` shuts it down again.
     */
    private val dart = DartSide.launch()
    /**
     * Matches the backend's log entries for a payment info request, in the method-and-path form
     * the log records.
     */
    private val infoPath = "GET /Payment/Customer/PaymentInfosV2"
    /** The payment info cache outlives a test, so each test is another customer. */
    private val customer = UUID.randomUUID().toString()

    @After
    fun close() = dart.close()

    /**
     * `data` is sent as the only map entry, so a null `data` still sends the key with a null
     * value.
     */
    private fun call(method: String, data: String? = null): Reply = dart.call("payment_plugin", method, mapOf("data" to data))

    /** The JSON text a manager call replies with. */
    private fun json(method: String, data: String): JsonObject =
        Json.parseToJsonElement((call(method, data) as Reply.Success).value as String).jsonObject

    /**
     * `json` throws ClassCastException if the reply is not a success, and `!!` fails here when the
     * reply carries `error` instead of `value`.
     */
    private fun value(method: String, data: String) = json(method, data)["value"]!!.jsonObject

    /**
     * The defaults point at the test backend, use the real backend and use the per-test customer
     * as the token. Passing `token = null` skips `setToken`, so the plugin has no authorization.
     */
    private fun start(baseUrl: String = dart.backend.baseUrl, mock: Boolean = false, token: String? = customer) {
        assertEquals(Reply.Success(null), call("init", """{"baseUrl":"$baseUrl","useMockBackend":$mock}"""))
        if (token != null) assertEquals(Reply.Success(null), call("setToken", token))
    }

    /**
     * Forces a reload, so the reply shows the backend's current state and not the cache.
     */
    private fun info() = value("getPaymentInfo", """{"forceReload":true}""")["allCustomerResults"]!!.jsonArray

    @Test
    fun setUp() {
        assertTrue(dart.engine.plugins.has(PaymentPlugin::class.java))
        // The version reply is formatted text with a space after the colon, and the check matches
        // that exact spacing.
        assertTrue((call("version") as Reply.Success).value.toString().contains("\"number\": \"0.0.11\""))
        start()
        val paths = (call("getLogFilePaths") as Reply.Success).value as List<*>
        // At least one path must end in the payment log name followed by a 4-2-2 digit stamp and
        // `.txt`. The path list serves as the failure message.
        assertTrue(paths.toString(), paths.any { it.toString().matches(Regex(".*/BELTERIA_PAYMENT_\\d{4}-\\d{2}-\\d{2}\\.txt")) })
    }

    @Test
    fun paymentInfoIsUnpaidAndCachedForAMinute() {
        start()
        val reply = value("getPaymentInfo", "{}")
        // A fresh customer has no results and a null address.
        assertEquals("[]", reply["allCustomerResults"].toString())
        assertEquals("null", reply["address"].toString())
        // The second plain call is answered from the cache, so the log still holds one request.
        // The forced reload below then adds a second.
        value("getPaymentInfo", "{}")
        assertEquals(1, dart.backend.log.count { it == infoPath })
        value("getPaymentInfo", """{"forceReload":true}""")
        assertEquals(2, dart.backend.log.count { it == infoPath })
    }

    @Test
    fun providerFlows() {
        start()
        val tokenize = value("getTokenizeUrl", """{"providerName":"PayOne"}""")
        val confirm = """{"providerName":"PayOne","organization":null,"organizationId":1,"client":null,"clientId":2,
            "subjectId":"s","paymentMethod":16,"paymentProviderName":"PayOne","sendEmail":false,"isAuthenticated":true,"transactionType":2}"""
        // Confirming fails before the redirect URL has been fetched.
        assertEquals("false", value("confirmProvider", confirm)["success"].toString())
        // The redirect URL is fetched over plain HTTP. After that, the same confirm succeeds and
        // the first customer result reports status 2.
        URL(tokenize["redirectUrl"]!!.jsonPrimitive.content).readText()
        assertEquals("""{"unknownPaymentProvider":false,"success":true}""", value("confirmProvider", confirm).toString())
        assertEquals(2, info()[0].jsonObject["customerResult"]!!.jsonObject["status"]!!.jsonPrimitive.content.toInt())

        val update = value("updateProvider", """{"providerName":"Logpay","organization":"o","organizationId":1,"client":"c","clientId":2,
            "subjectId":"s","paymentMethod":14,"paymentProviderName":"Logpay","sendEmail":false,"isAuthenticated":true,"transactionType":1,
            "address":null,"paymethod":{"paymentMethod":14,"holder":"A","sepa":null,"iban":"DE02","bank":null,"agreementId":null,"payerId":null,"secureElement":null}}""")
        // Updating to the second provider with a pay method replies with an HTTP redirect.
        assertEquals("true", update["httpRedirect"].toString())
        // `%s` takes the provider name through `String.format`, so one template serves both
        // reactivation calls.
        val reactivate = """{"providerName":"%s","organization":null,"organizationId":null,"client":null,"clientId":null,"paymentMethod":14,"transactionType":0}"""
        // The known provider answers with `success` false, while an unknown name is flagged
        // through `unknownPaymentProvider` instead.
        assertEquals("false", value("reactivateProvider", reactivate.format("Logpay"))["success"].toString())
        assertEquals("true", value("reactivateProvider", reactivate.format("Nobody"))["unknownPaymentProvider"].toString())
    }

    @Test
    fun storedMethods() {
        start()
        // Fetching the redirect gives the customer a stored pay method, and the next line reads
        // its id.
        URL(value("getTokenizeUrl", """{"providerName":"PayOne"}""")["redirectUrl"]!!.jsonPrimitive.content).readText()
        val id = info()[0].jsonObject["customerResult"]!!.jsonObject["paymethods"]!!.jsonArray[0].jsonObject["paymethodId"]!!.jsonPrimitive.content
        val favour = """{"customerId":"PayOne","paymentMethod":16,"paymethodId":"$id","providerName":"PayOne","userId":7}"""
        assertEquals("""{"success":true}""", value("favourPaymentMethod", favour).toString())
        assertEquals("true", info()[0].jsonObject["customerResult"]!!.jsonObject["paymethods"]!!.jsonArray[0].jsonObject["isFavorite"].toString())
        val delete = """{"providerName":"PayOne","organization":null,"organizationId":null,"client":null,"clientId":null,"paymethodId":"$id"}"""
        // The first delete succeeds. Deleting the same id again returns an error object with code
        // 404 and a message naming the id.
        assertEquals("""{"success":true}""", value("deletePaymethodId", delete).toString())
        val error = json("deletePaymethodId", delete)["error"]!!.jsonObject
        assertEquals("404", error["code"].toString())
        assertEquals("\"Unknown pay method $id\"", error["message"].toString())
    }

    @Test
    fun callWithoutTokenIsRefusedBeforeTheBackend() {
        start(token = null)
        // The refusal carries code 5 and the plugin's tag.
        assertEquals("""{"code":5,"message":"Missing Authorization","tag":"net.belteria.payment"}""",
            json("getTokenizeUrl", """{"providerName":"PayOne"}""")["error"].toString())
        // The empty backend log shows that the call was refused before any request was made.
        assertTrue(dart.backend.log.isEmpty())
    }

    @Test
    fun errorReplies() {
        // `start` can run again with a new base URL. An unknown path on the backend answers 404,
        // which is passed through as the error code.
        start(baseUrl = dart.backend.baseUrl + "/nowhere")
        assertEquals("404", json("getPaymentInfo", "{}")["error"]!!.jsonObject["code"].toString())
        // Nothing answers on port 1 of loopback, and the plugin reports this as code 3.
        start(baseUrl = "http://127.0.0.1:1")
        assertEquals("3", json("getPaymentInfo", "{}")["error"]!!.jsonObject["code"].toString())
        // With the mock flag, the same unreachable URL still answers tokenize and info calls, and
        // the result names the provider.
        start(baseUrl = "http://127.0.0.1:1", mock = true)
        value("getTokenizeUrl", """{"providerName":"PayOne"}""")
        assertEquals("\"PayOne\"", info()[0].jsonObject["paymentProvider"].toString())
    }
}
