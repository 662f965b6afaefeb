/*
 * Runs the check-in plugin's jobs over its method channel the way Dart calls them, with the test
 * backend answering HTTP and logging each request. Setup resets TripCache and listens on the event
 * channel before any call, because several jobs answer only with an event, which `awaitEvent`
 * polls for. A typical test logs in with `initialize` and then `resumeSession`, checks in at
 * Hauptbahnhof and checks out at Karlsplatz. It then inspects direct replies, events and the
 * backend log.
 */
package checkin.bridge

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import app.controller.TripCache
import host.DartSide
import host.Reply
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The check-in jobs, called over the plugin's channel as Dart does, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CiboPluginTest {
    private val channel = "belteria.cibo/methodChannel"
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dart: DartSide

    // Hauptbahnhof in the GIS assets, inside the demo configuration's region.
    private val stop = """{"name":"Hauptbahnhof","globalId":"de:09162:6","lat":48.1401,"lon":11.5585}"""
    /**
     * The party of one adult and one child is what the expected check-out fare assumes.
     */
    private val checkInData = """{"stop":$stop,"numAdults":1,"numChildren":1,"numAnimals":0,"numBikes":0,"firstClass":false}"""

    @Before
    fun start() {
        // The controller runs in the app's process, without the foreground service.
        app.getSharedPreferences("net.belteria.cibo", Context.MODE_PRIVATE).edit().putBoolean("CreateNonServiceController", true).commit()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // Enables the GPS provider, the one `fixAt` simulates fixes on.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A new process: nothing of an earlier test's trip is in memory.
        TripCache.trip = null
        TripCache.loaded = false
        TripCache.checkedIn = false
        TripCache.checkedOut = false
        dart = DartSide.launch()
        // Listening starts before login, so the login event is captured.
        dart.call("belteria.cibo/eventChannel", "listen")
    }

    @After
    fun close() = dart.close()

    private fun call(method: String, args: Map<String, Any?> = emptyMap()) = dart.call(channel, method, args)

    private fun login(org: String = "demo") {
        // The base URL gets a trailing slash.
        call("initialize", mapOf("organization" to org, "client" to "demo", "url" to dart.backend.baseUrl + "/"))
        // `getSessionState` later replies with this access token.
        call("resumeSession", mapOf("accessToken" to "token-1", "tokenExpiration" to 3600))
    }

    /** The events sent to Dart so far, as (type, data) of their envelopes, or ("error", envelope). */
    private fun events() = dart.events.map { e ->
        when (val v = e.value) {
            is Reply.Success -> Json.parseToJsonElement(v.value as String).jsonObject.let { it["type"]!!.jsonPrimitive.content to it["data"]!!.jsonPrimitive.content }
            is Reply.Error -> "error" to v.message!!
            else -> "other" to v.toString()
        }
    }

    private fun awaitEvent(type: String): String {
        // Polls up to 200 rounds of 50 ms of idling, 10 s in all. It then fails with the events
        // and the backend log as the message.
        repeat(200) {
            // An error event whose message contains the wanted type also ends the wait, and that
            // message is returned.
            events().firstOrNull { it.first == type || (it.first == "error" && type in it.second) }?.let { return it.second }
            dart.idle(50)
        }
        throw AssertionError("No $type in ${events()} ${dart.backend.log}")
    }

    private fun checkIn() {
        call("parseCheckInData", mapOf("jsonString" to checkInData))
        // Check-in counts as done once this event arrives.
        awaitEvent("DID_CHECK_IN_PARAMETER")
    }

    @Test
    fun initializeAndSession() {
        login()
        // Login sends exactly one event.
        assertEquals("LOGIN_SUCCEEDED", events().single().first)
        assertEquals(Reply.Success("token-1"), call("getSessionState"))
        // There is no connection before a check-in.
        assertEquals(Reply.Success(false), call("getConnectionStatus"))
        val logs = (call("getLocations") as Reply.Success).value as List<*>
        // The single returned entry names the plugin's log file.
        assertTrue(logs.single().toString().contains("BELTERIA_CIBO_"))
        call("shutdown")
        // After shutdown, the session state is null.
        assertEquals(Reply.Success(null), call("getSessionState"))
    }

    @Test
    fun checkInAtStop() {
        login()
        checkIn()
        // Once checked in, the connection status turns true.
        assertEquals(Reply.Success(true), call("getConnectionStatus"))
        val ticket = (call("getCurrentTicket") as Reply.Success).value as String
        assertTrue(ticket, ticket.contains("CURRENT_TICKET") && ticket.contains("T1"))
        val data = (call("getCurrentCheckInData") as Reply.Success).value as String
        assertTrue(data, data.contains("de:09162:6"))
        // Check-in posts both the check-in and its confirmation to the backend.
        assertTrue(dart.backend.log.containsAll(listOf("POST /CiBo/CiCo/CheckIn", "POST /CiBo/CiCo/CheckInConfirmed")))
    }

    private val karlsplatz = """{"name":"Karlsplatz","globalId":"de:09162:7","lat":48.139,"lon":11.566}"""

    /** Checks out at Karlsplatz; gives the check-out data. */
    private fun checkOut(): JsonObject {
        call("parseCiboStop", mapOf("ciboStopJsonString" to karlsplatz))
        // The event data is JSON whose `checkOutData` field is itself JSON text, so it is parsed
        // twice.
        val data = Json.parseToJsonElement(awaitEvent("DID_CHECK_OUT_PARAMETER")).jsonObject["checkOutData"]!!.jsonPrimitive.content
        return Json.parseToJsonElement(data).jsonObject
    }

    /**
     * Delivers one fix without advancing the looper.
     */
    private fun fixAt(lat: Double, lon: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 10f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    @Test
    fun checkOutAtStop() {
        login()
        checkIn()
        val data = checkOut()
        // The stand-in's fare for 0.56 km, an adult and a child: (1.50 + 0.25 * 0.56) * 1.5
        assertEquals("2.46", data["price"].toString())
        assertEquals("Karlsplatz", data["destination"]!!.jsonObject["name"]!!.jsonPrimitive.content)
        // Checking out ends the connection and clears the current ticket.
        assertEquals(Reply.Success(false), call("getConnectionStatus"))
        assertEquals(Reply.Success(null), call("getCurrentTicket"))
    }

    @Test
    fun resumeTripAfterRestart() {
        login()
        checkIn()
        // A new controller, as after a restart of the app, reads the stored trip.
        TripCache.loaded = false
        // Logging in again builds that new controller.
        login()
        call("resumeTrip")
        // `resumeTrip` answers by event. The backend is asked for the entitlement, and the trip is
        // connected again.
        assertEquals("true", awaitEvent("RESUME_TRIP_RESULT"))
        assertTrue(dart.backend.log.contains("GET /CiBo/CiCo/Entitlement"))
        assertEquals(Reply.Success(true), call("getConnectionStatus"))
    }

    @Test
    fun nearbyStopsAndCheckInAllowed() {
        login()
        // A fix at Hauptbahnhof's own coordinates puts that stop nearby.
        fixAt(48.1401, 11.5585)
        val reply = (call("loadNearbyStops") as Reply.Success).value as String
        assertTrue(reply, reply.contains("NEARBY_STOPS") && reply.contains("de:09162:6"))
        // `checkOutStop` is true for the stop at its coordinate and false for the same id moved
        // elsewhere.
        assertEquals(Reply.Success(true), call("checkOutStop", mapOf("stopJson" to stop)))
        // A stop that is not at its coordinate
        val moved = """{"name":"Hauptbahnhof","globalId":"de:09162:6","lat":48.2,"lon":11.7}"""
        assertEquals(Reply.Success(false), call("checkOutStop", mapOf("stopJson" to moved)))
    }

    @Test
    fun orderWindowsAndAttributes() {
        login()
        checkIn()
        checkOut()
        // The window list arrives as an event, while one window's attributes come as a direct
        // reply.
        call("loadOrderWindows")
        val windows = awaitEvent("ORDER_WINDOW_LIST")
        assertTrue(windows, windows.contains("\"days\":30"))
        val attributes = (call("loadOrderWindow", mapOf("orderWindowId" to 0)) as Reply.Success).value as String
        // Window 0 lists adults among its attributes but not bikes.
        assertTrue(attributes, attributes.contains("ADULT") && !attributes.contains("BIKE"))
    }

    @Test
    fun ticketDetails() {
        login()
        checkIn()
        // The order id from check-out is read as text and converted to Long for both calls.
        val id = checkOut()["ticketOrderId"]!!.jsonPrimitive.content.toLong()
        call("loadTicketDetails", mapOf("ticketId" to id))
        assertTrue(awaitEvent("TICKET_DETAILS").contains("Karlsplatz"))
        val details = (call("loadTicketsById", mapOf("ticketId" to id)) as Reply.Success).value as String
        // Asked for by id, the reply includes the destination stop's id.
        assertTrue(details, details.contains("\"StopDestination\":\"de:09162:7\""))
    }

    @Test
    fun myTickets() {
        login()
        checkIn()
        checkOut()
        // The range is wide enough to include the ticket just bought.
        call("loadTicketsInTimespan", mapOf("from" to "2000-01-01T00:00:00Z", "to" to "2100-01-01T00:00:00Z"))
        assertTrue(awaitEvent("MY_TICKETS").contains("Karlsplatz"))
        // An unknown order window yields an error event. `awaitEvent` matches it because its
        // message contains the type, and that message carries -1022.
        call("loadMyTickets", mapOf("orderWindowId" to 999))
        assertTrue(awaitEvent("ERROR_MY_TICKETS_ORDER_WINDOW_FAILED").contains("-1022"))
    }
}
