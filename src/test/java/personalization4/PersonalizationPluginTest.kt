/*
 * Drives the personalization plugin over its method channel against the backend's identity routes.
 * It covers init, OAuth login, tokens, profile, account, marketing consent, ID verification,
 * caching and error replies. Every test calls init first, and most then call signIn, which does
 * the authorization step over plain HTTP and hands its code and verifier to login. Replies from
 * the manager are JSON envelopes holding either a value or an error: call, value and errorCode
 * unwrap them, while raw keeps the channel Reply for cases that are not enveloped. Profile fetches
 * are counted from the backend log to check caching.
 */
package personalization4

import backend.IdentityRoutes
import host.DartSide
import host.Reply
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class PersonalizationPluginTest {
    private val dart = DartSide.launch()
    /**
     * All identity and OAuth URLs used below hang off this base.
     */
    private val base = dart.backend.baseUrl + "/identity"

    @After
    fun close() = dart.close()

    /**
     * Returns the channel Reply unchanged, for replies that are not envelopes or that must be
     * channel errors.
     */
    private fun raw(method: String, args: Map<String, Any?>? = null) =
        dart.call("belteria.personalization/methodChannel", method, args)

    /** The JSON reply of a call that goes through the manager. */
    private fun call(method: String, args: Map<String, Any?>? = null): JsonObject {
        val reply = raw(method, args)
        return Json.parseToJsonElement((reply as Reply.Success).value as String).jsonObject
    }

    /**
     * When the envelope has no value, the assertion message shows the whole envelope, usually its
     * error.
     */
    private fun value(method: String, args: Map<String, Any?>? = null): JsonElement =
        call(method, args).let { it["value"] ?: throw AssertionError("$method: $it") }

    private fun errorCode(method: String, args: Map<String, Any?>? = null): Int =
        call(method, args)["error"]!!.jsonObject["code"]!!.jsonPrimitive.int

    /**
     * Walks nested objects by key and returns the leaf as text, so numbers and booleans are
     * compared as "0" or "true".
     */
    private fun JsonElement.at(vararg keys: String): String =
        keys.fold(this) { e, k -> e.jsonObject[k]!! }.jsonPrimitive.content

    /**
     * init must answer with an empty success. The OAuth config points at the backend's oauth path,
     * with debug mode off.
     */
    private fun init() = assertEquals(Reply.Success(""), raw("init", mapOf("config" to """{"url":"$base","organization":"org",
        "client":"app","oauthConfig":{"url":"$base/oauth","clientId":"app","clientSecret":"s3cret",
        "redirectUrl":"app://callback","provider":"belteria"}}""", "isDebugMode" to false)))

    /** The browser step (the stand-in's authorization endpoint), then `login` with its code. */
    private fun signIn(name: String = "anna", password: String = "first-pass"): JsonElement {
        // nanoTime makes each verifier unique, and the fixed suffix keeps it above PKCE's minimum
        // length of 43 characters.
        val verifier = "verifier-" + System.nanoTime() + "-0123456789abcdefghijklmnopqrstuvwxyz"
        val url = "$base/oauth/authorize?client_id=app&redirect_uri=${URLEncoder.encode("app://callback", "UTF-8")}" +
            "&code_challenge=${IdentityRoutes.challenge(verifier)}&code_challenge_method=S256&username=$name&password=$password"
        // Redirects are turned off, so the Location header carrying the code can be read instead
        // of followed.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
        val code = connection.getHeaderField("Location").substringAfter("code=")
        return value("login", mapOf("code" to code, "codeVerifier" to verifier))
    }

    /**
     * A getter that recounts the profile GETs in the backend log on every read.
     */
    private val sessionCount get() = dart.backend.log.count { it.startsWith("GET /identity/Identity/OData/UserProfile") }

    @Test
    fun setupAndLogs() {
        init()
        assertEquals("$base/oauth", value("getConfiguration").at("oauthConfig", "url"))
        assertEquals(Reply.Success(""), raw("setConsoleLoggingEnabled", mapOf("isDebugMode" to true)))
        val logs = (raw("getLogsFile") as Reply.Success).value as List<*>
        // At least one log file must carry the BELTERIA_PERSONALIZATION_ prefix and exist on disk.
        assertTrue(logs.toString(), logs.any { File(it as String).name.startsWith("BELTERIA_PERSONALIZATION_") && File(it).exists() })
    }

    @Test
    fun loginSession() {
        init()
        val session = signIn()
        // getLoginParameters returns exactly the session that login produced.
        assertEquals(session, value("getLoginParameters"))
        assertEquals("anna", value("getOpenIdUserInfo").at("preferred_username"))
        val refreshed = value("refreshToken")
        // A refresh must issue a new access token, and that refreshed session then becomes the
        // stored login.
        assertNotEquals(session.at("tokenResultParameters", "access_token"), refreshed.at("tokenResultParameters", "access_token"))
        assertEquals(refreshed, value("getLoginParameters"))
        assertEquals(Reply.Success(""), raw("logout"))
        // After logout the session is gone, and the reply carries error code 3.
        assertEquals(3, errorCode("getLoginParameters"))
    }

    @Test
    fun profile() {
        init()
        signIn()
        val id = value("createProfile", mapOf("data" to """{"provider":"belteria","idToken":null}""")).at("id")
        val change = """{"userProperty":[{"key":"SecurityQuestion","value":"First pet?"}]}"""
        assertEquals("true", value("updateProfile", mapOf("data" to change)).at("succeeded"))
        val property = value("getUserProfile").jsonObject["user"]!!.jsonObject["userProperty"]!!.jsonArray.single()
        assertEquals("First pet?", property.at("value"))
        val answer = """{"value":"First car?","key":"SecurityQuestion","userId":null}"""
        // changeSecurityQuestion answers with an empty JSON object that has no value key, hence
        // call instead of value.
        assertEquals(JsonObject(emptyMap()), call("changeSecurityQuestion", mapOf("parameter" to answer, "userPropertyId" to property.at("id"))))
        assertEquals("First car?", value("getUserProfile").jsonObject["user"]!!.jsonObject["userProperty"]!!.jsonArray.single().at("value"))
        // refreshProfile keeps the id of the profile created above.
        assertEquals(id, value("refreshProfile").at("id"))
        val weak = """{"name":"anna","password":"first-pass","newPassword":"short"}"""
        // A too-short new password is reported through hasInvalidPassword, not as an error
        // envelope.
        assertEquals("true", value("changePassword", mapOf("data" to weak)).at("hasInvalidPassword"))
        val strong = """{"name":"anna","password":"first-pass","newPassword":"second-pass"}"""
        assertEquals("true", value("changePassword", mapOf("data" to strong)).at("succeeded"))
    }

    @Test
    fun account() {
        init()
        signIn()
        value("createProfile", mapOf("data" to """{"provider":"belteria","idToken":null}"""))
        // A summaryResult of "0" precedes the delete attempts below.
        assertEquals("0", value("canDeleteUserProfile").at("summaryResult"))
        val wrong = """{"name":"anna","password":"wrong"}"""
        assertEquals("false", value("deleteUserProfile", mapOf("data" to wrong)).at("deleted"))
        val credentials = """{"annotation":"moving away","credentials":{"client":"app","name":"anna","organization":"org","password":"first-pass"}}"""
        // After deactivation, the same session gets 401 when it reads the profile.
        assertEquals("true", value("deactivateUserProfile", mapOf("data" to credentials)).at("deactivated"))
        assertEquals(401, errorCode("getUserProfile"))
        // A second user signs in and deletes their profile with the correct credentials.
        signIn("bob", "bob-pass")
        assertEquals("true", value("deleteUserProfile", mapOf("data" to """{"name":"bob","password":"bob-pass"}""")).at("deleted"))
    }

    @Test
    fun marketingConsent() {
        init()
        // Takes the middle segment of the access-token JWT, base64url-decodes it and reads the sub
        // claim.
        val subject = signIn().at("tokenResultParameters", "access_token").split('.')[1]
            .let { Json.parseToJsonElement(String(java.util.Base64.getUrlDecoder().decode(it))).at("sub") }
        // No customer record yet: the default status for the user id in the token.
        val initial = value("getUserStatus")
        assertEquals(subject, initial.at("id"))
        assertEquals("false", initial.at("newsletter"))
        val consent = """{"advertisement":false,"client":"app","marketResearch":false,"newsletter":true,"organization":"org","subjectId":"$subject"}"""
        // Confirming newsletter consent flips newsletter to "true" and adds a newsletterConfirmed
        // field.
        assertEquals("true", value("confirmMarketing", mapOf("data" to consent)).at("success"))
        val status = value("getUserStatus")
        assertEquals("true", status.at("newsletter"))
        assertTrue(status.jsonObject.containsKey("newsletterConfirmed"))
    }

    @Test
    fun idVerification() {
        init()
        signIn()
        // documentType is given as the string "2". The non-numeric "passport" in errorEnvelopes
        // gets a channel error instead.
        val id = value("createIdVerificationSession", mapOf("documentType" to "2")).at("id")
        assertEquals("2", value("getIdVerificationSessionInfo", mapOf("sessionId" to id)).at("documentType"))
        // Without a sessionId, the call lists all sessions.
        assertEquals(1, value("getIdVerificationSessionInfo").jsonArray.size)
        assertEquals(JsonObject(emptyMap()), call("deleteIdVerificationSessionInfo", mapOf("sessionId" to id)))
        assertEquals(0, value("getIdVerificationSessionInfo").jsonArray.size)
    }

    @Test
    fun expiredAccessTokenIsRenewedByRefresh() {
        init()
        val token = signIn().at("tokenResultParameters", "access_token")
        // Revoking the access token at the server is what its expiry looks like to the app.
        (URL("$base/oauth/revoke").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            outputStream.use { it.write("token=$token".toByteArray()) }
            assertEquals(200, responseCode)
        }
        // The revoked token gives 401. refreshToken then gets a new token, and the same call
        // succeeds.
        assertEquals(401, errorCode("getOpenIdUserInfo"))
        value("refreshToken")
        assertEquals("anna", value("getOpenIdUserInfo").at("preferred_username"))
    }

    @Test
    fun profileIsCachedUntilDropped() {
        init()
        signIn()
        value("createProfile", mapOf("data" to """{"provider":"belteria","idToken":null}"""))
        value("getUserProfile")
        value("getUserProfile")
        // Two profile reads hit the backend once. clearCache answers with a null success, and the
        // next read fetches again.
        assertEquals(1, sessionCount)
        assertEquals(Reply.Success(null), raw("clearCache"))
        value("getUserProfile")
        assertEquals(2, sessionCount)
        // A new login starts without the previous user's profile.
        signIn("bob", "bob-pass")
        // The second user has no profile yet and gets error code 6.
        assertEquals(6, errorCode("getUserProfile"))
    }

    @Test
    fun errorEnvelopes() {
        init()
        signIn()
        // The server's error body becomes the reply's error.
        val error = call("createProfile", mapOf("data" to """{"provider":"belteria","idToken":"not-issued"}"""))["error"]!!
        assertEquals("17001", error.at("code"))
        assertEquals("net.belteria.common", error.at("tag"))
        // An argument that can't be read is answered with a channel error.
        assertEquals("1", (raw("createIdVerificationSession", mapOf("documentType" to "passport")) as Reply.Error).code)
        // An unknown method comes back as NotImplemented, not as an envelope.
        assertEquals(Reply.NotImplemented, raw("noSuchMethod"))
    }

    @Test
    fun callsBeforeInitAndLogin() {
        // Before init, the call fails at the channel level with code "1". After init but without a
        // login, getUserProfile gives envelope error 3 and refreshToken gives 8.
        assertEquals("1", (raw("getUserProfile") as Reply.Error).code)
        init()
        assertEquals(3, errorCode("getUserProfile"))
        assertEquals(8, errorCode("refreshToken"))
    }
}
