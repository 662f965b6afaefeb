/*
 * Drives the personalization methods over the ticketing channel through DartSide. Each test first
 * calls init, which sends JSON backend configs aimed at dart.backend's base URL and then logs in,
 * because every job needs a configured manager and a session token before it reaches the server.
 * Replies are JSON strings carrying either "value" or "error": value() demands the first, while
 * the last test reads error.code to see HTTP failures passed through. The federation test first
 * obtains a real access token through an OAuth authorization-code exchange with PKCE and passes it
 * to init.
 */
package ticket.plugin

import backend.IdentityRoutes
import host.DartSide
import host.Reply
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.Base64

/** Favourites, saved external products, entitlements, federated authorities and tariff-region areas over the channel. */
@RunWith(RobolectricTestRunner::class)
class PersonalizationJobsTest {
    private val dart = DartSide.launch()
    private val base = dart.backend.baseUrl

    @After
    fun close() = dart.close()

    /**
     * Every call here expects Reply.Success. Any other reply fails the cast with a
     * ClassCastException, which fails the test.
     */
    private fun call(method: String, arguments: Any? = null): Any? =
        (dart.call("belteria.ticketing/ticketingMethods", method, arguments) as Reply.Success).value

    /**
     * The whole parsed result goes into the failure message, so a failing call shows the error it
     * returned.
     */
    private fun value(method: String, arguments: Any? = null): JsonElement {
        val result = Json.parseToJsonElement(call(method, arguments) as String).jsonObject
        assertNull("$method: $result", result["error"])
        return result["value"]!!
    }

    /**
     * Reads a member of a JSON object as primitive text, and throws if the member is missing or is
     * not a primitive.
     */
    private fun JsonElement.at(key: String) = jsonObject[key]!!.jsonPrimitive.content

    /**
     * The EFA port is cut from the base URL after its last colon, so baseUrl must end in ":port"
     * with no path. gisUrl is a parameter so that one test can aim the tariff-region lookup at a
     * path the server does not serve.
     */
    private fun init(token: String = "t-1", gisUrl: String = "$base/gis/wfs") {
        call("init", mapOf(
            "efaBackend" to """{"key":"efa","protocol":"http","host":"127.0.0.1","port":${base.substringAfterLast(':')},"path":"/tariff","tariffRegionGISUrl":"$gisUrl"}""",
            "personalizationBackend" to """{"key":"p","baseUrl":"$base/personalization"}""",
            "shopBackend" to """{"key":"s","client":"app","organisation":"org","baseUrl":"$base","voucherDir":"Voucher","shopDir":"TicketShop"}""",
            "directProductListUrl" to "$base/productlists/direct.json",
            "fromTripProductListUrl" to "$base/productlists/trip.json",
            "customerKey" to "vrn",
            "isDebugMode" to false,
        ))
        // The session is valid for 3600 seconds from now.
        call("login", mapOf("token" to token, "validToInSecondsSinceNow" to "3600"))
    }

    /**
     * Reads the cached direct product list (updateProductList false) and picks the entry with the
     * given efaId; first throws if no entry matches.
     */
    private fun product(efaId: String) =
        value("directProducts", mapOf("updateProductList" to false)).jsonArray.first { it.at("efaId") == efaId }

    @Test
    fun favourites() {
        init()
        val single = product("EZ").toString()
        // addFavouriteProduct answers with the stored record, whose "Key" equals the product's
        // efaId.
        assertEquals("EZ", value("addFavouriteProduct", mapOf("product" to single, "userId" to "7")).at("Key"))
        val favourites = value("getFavouriteProducts").jsonArray
        assertEquals(listOf("EZ" to "true"), favourites.map { it.at("efaId") to it.at("isFavourite") })
        value("deleteFavouriteProduct", mapOf("product" to single))
        assertEquals(0, value("getFavouriteProducts").jsonArray.size)
    }

    @Test
    fun savedExternalProducts() {
        init()
        // Three areas in order 100, 200, 300, each with an id and a "Zone" name.
        val areas = buildJsonArray { listOf("100", "200", "300").forEach { add(buildJsonObject { put("id", it); put("name", "Zone $it") }) } }
        // Plus on the product's map replaces any existing mainTicketDetail with one valid from now
        // for a day, whose single relation key carries the three areas.
        val external = JsonObject(product("DT").jsonObject + ("mainTicketDetail" to buildJsonObject {
            put("id", "DT"); put("validFrom", Instant.now().toString()); put("validTo", Instant.now().plusSeconds(86_400).toString())
            put("relationKeys", buildJsonArray { add(buildJsonObject { put("areas", areas) }) })
        }))
        val saved = value("saveExternalProduct", mapOf("product" to external.toString(), "userId" to "7"))
        // The first area becomes originZone, the middle one viaZone1 and the last targetZone, each
        // stored as "id;name".
        assertEquals(listOf("originZone" to "100;Zone 100", "viaZone1" to "200;Zone 200", "targetZone" to "300;Zone 300"),
            saved.jsonObject["TicketProperty"]!!.jsonArray.map { it.at("Key") to it.at("Value") })
        // getExternalProducts lists the saved product with a ticketId equal to the saved Id, and
        // deleting by that id empties the list.
        assertEquals(listOf(saved.at("Id")), value("getExternalProducts").jsonArray.map { it.at("ticketId") })
        value("deleteExternalProduct", mapOf("externalMyTicketId" to saved.at("Id")))
        assertEquals(0, value("getExternalProducts").jsonArray.size)
    }

    @Test
    fun entitlements() {
        init()
        val document = Base64.getEncoder().encodeToString(byteArrayOf(-1, -40, -1, 7))
        val upload = """{"images":[{"data":"$document","mimeType":"image/jpeg"}],"annotationValue":"Schüler"}"""
        // The upload returns a list of exactly one id, and single() fails the test if there are
        // more.
        val id = value("uploadTicketEntitlement", mapOf("uploadData" to upload)).jsonArray.single().jsonPrimitive.content
        // forceReload true fetches from the server, and "Documents" must hold the uploaded Base64
        // text unchanged.
        val entitlement = value("requestTicketEntitlements", mapOf("id" to id, "enableDocument" to true, "forceReload" to true)).jsonArray.single()
        assertEquals(listOf(document), entitlement.jsonObject["Documents"]!!.jsonArray.map { it.jsonPrimitive.content })
        // after logout, another account sees none of the first one's entitlements
        call("logout")
        call("login", mapOf("token" to "t-2", "validToInSecondsSinceNow" to "3600"))
        // forceReload is false here, so the empty result also shows that nothing cached for t-1 is
        // handed to t-2.
        assertEquals(0, value("requestTicketEntitlements", mapOf("id" to id, "enableDocument" to true, "forceReload" to false)).jsonArray.size)
    }

    @Test
    fun federatedActivationAuthorities() {
        // the authorities are served to a signed-in account: sign in at the identity stand-in first
        val verifier = "verifier-0123456789abcdefghijklmnopqrstuvwxyz"
        // The redirect URI is encoded once and sent the same way to both the authorize and token
        // endpoints, because the code exchange must repeat it.
        val redirect = URLEncoder.encode("app://callback", "UTF-8")
        // The challenge is derived from the verifier by IdentityRoutes.challenge under method
        // S256, and the token request later sends the raw verifier for the server to check against
        // it. Credentials travel as query parameters.
        val authorize = URL("$base/identity/oauth/authorize?client_id=app&redirect_uri=$redirect&code_challenge=" +
            "${IdentityRoutes.challenge(verifier)}&code_challenge_method=S256&username=anna&password=pw").openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header carrying the authorization code stays
        // readable; the code is everything after "code=".
        authorize.instanceFollowRedirects = false
        val code = authorize.getHeaderField("Location").substringAfter("code=")
        // Setting doOutput makes this a POST with a form-encoded body. The JSON answer's
        // access_token becomes the session token handed to init.
        val token = (URL("$base/identity/oauth/token").openConnection() as HttpURLConnection).run {
            doOutput = true
            outputStream.write("grant_type=authorization_code&client_id=app&client_secret=s&code=$code&code_verifier=$verifier&redirect_uri=$redirect".toByteArray())
            Json.parseToJsonElement(inputStream.readBytes().decodeToString()).at("access_token")
        }
        init(token)
        val authorities = value("getFederatedActivationAuthorities", mapOf("federatedActivationBaseUrl" to "$base/identity/Federation")).jsonArray
        // The redirect URL is the federation base plus /Federate, with the entity id URL-encoded
        // as the entityId query parameter.
        assertEquals("$base/identity/Federation/Federate?entityId=https%3A%2F%2Fidp.uni-mannheim.example%2Fshibboleth", authorities[0].at("redirectUrl"))
        assertEquals("University of Mannheim", authorities[0].jsonObject["displayNames"]!!.at("en"))
    }

    @Test
    fun tariffRegionAreas() {
        init()
        // relationId "100-200" yields areas with gisId 100 and 200 in that order, and the log
        // shows the lookup was sent as a POST to the configured gisUrl.
        val areas = value("downloadTariffRegionGisObjects", mapOf("relationId" to "100-200", "net" to "VRN")).jsonObject["areas"]!!.jsonArray
        assertEquals(listOf("100", "200"), areas.map { it.at("gisId") })
        assertTrue(dart.backend.log.contains("POST /gis/wfs"))
    }

    @Test
    fun theServersErrorsReachDart() {
        // The token was never issued and the GIS URL is not served, so both calls fail at the
        // server, and error.code carries the HTTP status as text.
        init(token = "never-issued", gisUrl = "$base/nowhere/wfs")
        fun error(method: String, arguments: Any?) = Json.parseToJsonElement(call(method, arguments) as String).jsonObject["error"]!!.at("code")
        assertEquals("401", error("getFederatedActivationAuthorities", mapOf("federatedActivationBaseUrl" to "$base/identity/Federation")))
        assertEquals("404", error("downloadTariffRegionGisObjects", mapOf("relationId" to "100-200", "net" to "VRN")))
    }
}
