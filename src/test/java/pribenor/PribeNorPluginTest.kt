/*
 * Robolectric tests that drive the push plugin over the "efa_push_plugin" channel, calling its
 * methods by name and checking both the replies and the request log kept by the local backend.
 * JUnit makes a new instance per test, so each test gets its own DartSide, which is closed
 * afterwards. Every test first calls init, which points the plugin at the backend's /push path
 * with channel "ch". Registration and subscriptions follow it. Some tests edit the plugin's files
 * under filesDir/ch directly, to expire the sync time, drop the stored profile or corrupt the
 * stored token, and then check how the plugin recovers.
 */
package pribenor

import app.device.DateTime
import app.device.JsonProvider
import app.logging.LogFeature
import app.logging.LogSettings
import host.DartSide
import host.Reply
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PribeNorPluginTest {
    private val dart = DartSide.launch()
    private val files = File(dart.activity.filesDir, "ch")
    /**
     * A one-element JSON list of subscriptions with a key, a name and one time window. Both the
     * lines calls and the stops calls take it unchanged.
     */
    private val line = """[{"Key":"de:L1","Name":"L1","Times":[{"From":"07:00","Days":[1,2]}]}]"""

    @After
    fun close() = dart.close()

    /**
     * The cast makes any non-success reply fail the calling test at once, with a
     * ClassCastException, before any assertion runs.
     */
    private fun reply(method: String, arguments: Any? = null): Any? =
        (dart.call("efa_push_plugin", method, arguments) as Reply.Success).value

    /**
     * Only for methods whose success value is a JSON object sent as a String; any other value
     * fails the cast or the parse.
     */
    private fun json(method: String, arguments: Any? = null) =
        Json.parseToJsonElement(reply(method, arguments) as String).jsonObject

    private fun init() = reply("init", mapOf("baseUrl" to "${dart.backend.baseUrl}/push", "channel" to "ch", "isDebugMode" to true))

    /**
     * init must come first; updateToken replies null once the token is registered.
     */
    private fun register(token: String = "tok1") {
        init()
        assertNull(reply("updateToken", token))
    }

    /**
     * Counts the GETs for one subscription kind, so a rise shows a server fetch and no rise shows
     * an answer from the cache.
     */
    private fun gets(kind: String) = dart.backend.log.count { it == "GET /push/Subscription/ch/$kind" }

    @Test
    fun initAndConsoleLoggingSetUpThePlugin() {
        assertNull(init())
        assertTrue(files.isDirectory)
        assertTrue(LogFeature in LogSettings.getAppenders())
        // Passing isDebugMode false here removes the appender again.
        assertNull(reply("setConsoleLoggingEnabled", mapOf("isDebugMode" to false)))
        assertFalse(LogFeature in LogSettings.getAppenders())
    }

    @Test
    fun logFilePathsNameTodaysPushLog() {
        init()
        val paths = reply("getLogFilePaths") as List<*>
        val file = File(paths.single() as String)
        // Only the name's shape is checked: a fixed prefix, a yyyy-MM-dd date and ".txt", plus the
        // file's existence. The date itself is not compared with today's.
        assertTrue(file.name, file.name.matches(Regex("BELTERIA_PUSH_\\d{4}-\\d{2}-\\d{2}\\.txt")) && file.exists())
    }

    @Test
    fun updateTokenRegistersThenReplacesTheToken() {
        register("tok1")
        val first = json("getProfile")
        assertEquals("tok1", first["Reference"]!!.jsonPrimitive.content)
        assertNull(reply("updateToken", "tok2"))
        // Repeating the same token sends nothing. The log below therefore holds only two requests:
        // the POST from registration and the DELETE that the change from tok1 to tok2 caused.
        assertNull(reply("updateToken", "tok2"))
        val second = json("getProfile")
        assertEquals("tok2", second["Reference"]!!.jsonPrimitive.content)
        // The token change keeps the profile's ID and changes only its Reference.
        assertEquals(first["ID"], second["ID"])
        assertEquals(listOf("POST /push/Registration/ch/Profile", "DELETE /push/Registration/ch/Profile"), dart.backend.log)
    }

    @Test
    fun setPushActiveUpdatesTheProfile() {
        register()
        assertNull(reply("setPushActive", false))
        assertFalse(json("getProfile")["Active"]!!.jsonPrimitive.boolean)
        // Deactivating push goes out as a DELETE on the registration profile, the same request the
        // token change makes.
        assertEquals("DELETE /push/Registration/ch/Profile", dart.backend.log.last())
    }

    /**
     * kind is the server path segment ("Service" or "Stop") and suffix is the method-name suffix
     * ("Lines" or "Stops"), so one body covers both kinds.
     */
    private fun subscriptionsRoundTrip(kind: String, suffix: String) {
        register()
        assertNull(reply("subscribe$suffix", line))
        // The list reply is an object whose "second" holds the subscriptions; "first" carries an
        // error, as the last test shows.
        val subscribed = json("getSubscribed$suffix")["second"]!!.jsonArray.single().jsonObject
        assertEquals(Json.parseToJsonElement(line).jsonArray.single().jsonObject["Times"], subscribed["Times"])
        // The Id element is inserted with toString, so a string Id keeps its quotes and the
        // argument is a valid JSON array.
        assertNull(reply("unsubscribe$suffix", "[${subscribed["Id"]}]"))
        assertEquals("{}", reply("getSubscribed$suffix"))
        // Unsubscribing is logged as a PUT of the kind's whole list, not as a DELETE.
        assertEquals("PUT /push/Subscription/ch/$kind", dart.backend.log.last())
    }

    @Test
    fun linesAreSubscribedListedAndUnsubscribed() = subscriptionsRoundTrip("Service", "Lines")

    @Test
    fun stopsAreSubscribedListedAndUnsubscribed() = subscriptionsRoundTrip("Stop", "Stops")

    @Test
    fun subscriptionsComeFromTheCacheForOneDay() {
        register()
        reply("subscribeLines", line)
        reply("getSubscribedLines")
        reply("getSubscribedLines")
        // One GET after subscribing and two reads: the second read, at least, was answered from
        // the cache.
        assertEquals(1, gets("Service"))
        // Writes a sync time 25 × 60 × 60 = 90,000 seconds back, more than one day. It uses the
        // app's own serializer so that the plugin can read the file back.
        File(files, "lines_last_sync.json").writeText(
            JsonProvider.json.encodeToString(DateTime.serializer(), DateTime().minusSeconds(25 * 60 * 60)))
        assertEquals("de:L1", json("getSubscribedLines")["second"]!!.jsonArray.single().jsonObject["Key"]!!.jsonPrimitive.content)
        // The next read fetches again, so the count goes from 1 to 2, and it still returns the
        // subscribed line.
        assertEquals(2, gets("Service"))
    }

    @Test
    fun registrationFallsBackToTheServersProfileWhenPostFails() {
        register("tok1")
        val id = json("getProfile")["ID"]
        // Deleting the stored profile makes the plugin register tok1 again as if it were new.
        File(files, "profile.json").delete()
        assertNull(reply("updateToken", "tok1"))
        assertEquals(id, json("getProfile")["ID"])
        assertEquals(listOf("POST", "POST", "GET"), dart.backend.log.map { it.substringBefore(' ') })
    }

    @Test
    fun refusedCallsReplyWithTheErrorAndTheCachedList() {
        init()
        // Without a registered token, the stops list already replies with error code 1 in "first".
        assertEquals(1, json("getSubscribedStops")["first"]!!.jsonObject["code"]!!.jsonPrimitive.int)
        assertNull(reply("updateToken", "tok1"))
        assertNull(reply("subscribeLines", line))
        // The server no longer knows the stored token, so it refuses every call.
        File(files, "profile.json").run { writeText(readText().replace("tok1", "stale")) }
        val error = json("subscribeStops", line)
        // The refused call replies with an error object, code 0, instead of null.
        assertEquals(0, error["code"]!!.jsonPrimitive.int)
        assertEquals("net.example.push", error["tag"]!!.jsonPrimitive.content)
        val lines = json("getSubscribedLines")
        assertEquals(error["tag"], lines["first"]!!.jsonObject["tag"])
        // The lines list still returns the one cached subscription in "second", next to the same
        // error tag in "first".
        assertEquals(1, lines["second"]!!.jsonArray.size)
    }
}
