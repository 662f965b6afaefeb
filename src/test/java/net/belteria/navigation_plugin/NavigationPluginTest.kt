/*
 * Drives the navigation plugin through its method channel on a MainActivity launched by DartSide,
 * with the local backend answering trip requests and taking bundle uploads. Most tests call start
 * first: it opens the event channel, starts navigation with a journey timed from now and waits for
 * the first NAVIGATION_STATE_CHANGE. Location fixes, Bluetooth advertisements and actions then
 * produce further envelopes, which events, states and the type extension read back from the
 * recorded channel events. Asynchronous work is waited for by polling in idleUntil, and close
 * skips a second close when a test has already closed DartSide.
 */
package net.belteria.navigation_plugin

import de.zenlevia.stoagmobileapp.MainActivity
import host.DartSide
import host.Reply
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class NavigationPluginTest {
    private val dart = DartSide.launch()
    private val channel = "belteria.navigation/methodChannel"
    /**
     * Both the EFA endpoint and the bundle upload point at the local backend. Uploads go to
     * /navigation/bundle, whose log entry stopEndsTrackingAndUploadsTheBundle waits for.
     */
    private val config = """{"efa":"${dart.backend.baseUrl}/efa","bundleUpload":{"url":"${dart.backend.baseUrl}/navigation/bundle","tripIdPrefix":"nav-"}}"""

    private var closed = false

    @After
    fun close() {
        if (!closed) dart.close()
    }

    /**
     * The cast fails the test with a ClassCastException when the reply is an error or not
     * implemented.
     */
    private fun reply(method: String, arguments: Any? = null): Any? =
        (dart.call(channel, method, arguments) as Reply.Success).value

    /**
     * Only events on the navigation event channel are read, and each must be a successful JSON
     * string.
     */
    private fun events(): List<JsonObject> = dart.events.filter { it.channel == "belteria.navigation/eventChannel" }
        .map { Json.parseToJsonElement((it.value as Reply.Success).value as String).jsonObject }

    private fun states() = events().filter { it.type == "NAVIGATION_STATE_CHANGE" }.map { it.getValue("data").jsonObject }

    private val JsonObject.type get() = getValue("type").jsonPrimitive.content

    /**
     * Checks up to 100 times with 100 ms of idle between checks, about 10 s, then fails and lists
     * the events received.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(100) { if (done()) return; dart.idle(100) }
        throw AssertionError("timed out; events: ${events()}")
    }

    /** A walk to Hauptbahnhof, then the bus of line 19 (as the vehicle tables name it) to Karlsplatz, starting now. */
    private fun journey(): String {
        // All times are relative to now: Hauptbahnhof at +60 s and Karlsplatz at +240 s, with
        // arrival and departure equal at each stop.
        val now = Instant.now()
        fun stop(id: String, name: String, lat: Double, lon: Double, seconds: Long) =
            """{"id":"$id","type":"stop","name":"$name","coord":[$lat,$lon],"arrivalTimePlanned":"${now.plusSeconds(seconds)}","departureTimePlanned":"${now.plusSeconds(seconds)}"}"""
        val hbf = stop("de:09162:6", "Hauptbahnhof", 48.1401, 11.5585, 60)
        val karlsplatz = stop("de:09162:7", "Karlsplatz", 48.139, 11.566, 240)
        // The first leg is a walk (product type 100) with a two-point shape. The second is the
        // bus, whose transportation id the vehicle test expects back as lineId.
        return """{"legs":[{"origin":{"id":"coord:11.556:48.142:WGS84[DD.DDDDD]","type":"any","name":"Start","coord":[48.142,11.556],"departureTimePlanned":"$now"},
            "destination":$hbf,"transportation":{"product":{"type":100}},"coords":[[48.142,11.556],[48.1401,11.5585]]},
            {"origin":$hbf,"destination":$karlsplatz,"transportation":{"id":"mvv:319::H","name":"Bus 19","product":{"id":19,"type":5}},
            "stopSequence":[$hbf,$karlsplatz]}]}"""
    }

    private fun start() {
        dart.call("belteria.navigation/eventChannel", "listen")
        // Success is an empty string reply. States arrive later, hence the wait.
        assertEquals("", reply("startNavigation", mapOf("initialJourney" to journey(), "config" to config)))
        idleUntil { states().isNotEmpty() }
    }

    @Test
    fun theStartRegistersThePluginAndClosingStopsTheService() {
        assertTrue(dart.activity is MainActivity)
        assertTrue(dart.engine.plugins.has(NavigationPlugin::class.java))
        start()
        val service = dart.service(NavigationService::class.java)
        // Closing DartSide alone must make the service stop itself.
        dart.close()
        closed = true
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun liveNavigationReportsLocationsAndStateChanges() {
        start()
        // Before any fix, exactly one state has been reported, with value 0.
        assertEquals(0, states().single().getValue("state").jsonPrimitive.int)
        dart.location(48.14015, 11.55845) // at the end of the walk
        idleUntil { states().size == 2 }
        val location = events().first { it.type == "NAVIGATION_LOCATION" }.getValue("data").jsonObject
        // The latitude arrives as text and is compared as a double within 1e-9.
        assertEquals(48.14015, location.getValue("latitude").jsonPrimitive.content.toDouble(), 1e-9)
        assertEquals(1, states().last().getValue("state").jsonPrimitive.int) // enter the bus
    }

    @Test
    fun playbackReplaysTheRecordingToTheDestination() {
        dart.call("belteria.navigation/eventChannel", "listen")
        // Replays the recording from the assets with every playback limit set to 0.001. The test
        // expects states 0 to 3 in order, followed by NAVIGATION_STOP.
        val fast = """{"efa":"http://127.0.0.1/efa","playback":{"enterVehicleMaxOffset":0.001,"exitVehicleMaxOffset":0.001,"exitVehicleMaxDistance":0.001}}"""
        reply("startNavigationPlayback", mapOf("recordPath" to "navigation/recording.json", "config" to fast))
        idleUntil { events().any { it.type == "NAVIGATION_STOP" } }
        assertEquals(listOf(0, 1, 2, 3), states().map { it.getValue("state").jsonPrimitive.int })
    }

    @Test
    fun stopEndsTrackingAndUploadsTheBundle() {
        start()
        dart.location(48.142, 11.556)
        val service = dart.service(NavigationService::class.java)
        assertEquals("", reply("stopNavigation"))
        // Waits until the backend has logged the upload POST, then checks the stop envelope and
        // that the service stopped itself.
        idleUntil { "POST /navigation/bundle" in dart.backend.log }
        assertTrue(events().any { it.type == "NAVIGATION_STOP" })
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun actionsAreOfferedAndPerformed() {
        // Before start there is no navigation, and the reply is the string "null", not a null
        // value.
        assertEquals("null", reply("getNavigationActions"))
        start()
        val actions = Json.parseToJsonElement(reply("getNavigationActions") as String).jsonArray
        // Three actions are offered after start. NextEntry is not among them, yet performing it
        // still moves the state index to 1.
        assertEquals(listOf("RecalculateFromCurrentLocation", "DestinationArrived", "Stop"),
            actions.map { it.jsonObject.getValue("type").jsonPrimitive.content })
        reply("performAction", "NextEntry")
        idleUntil { states().size == 2 }
        assertEquals(1, states().last().getValue("index").jsonPrimitive.int)
    }

    @Test
    fun aTramStillToComeKeepsItsTripAfterTheRealtimeCheck() {
        dart.call("belteria.navigation/eventChannel", "listen")
        val now = Instant.now()
        // as the trip planner answers: the first stop has no arrival time
        val hbf = """{"id":"de:09162:6","type":"stop","name":"Hauptbahnhof","coord":[48.1401,11.5585],"departureTimePlanned":"${now.plusSeconds(720)}"}"""
        val karlsplatz = """{"id":"de:09162:7","type":"stop","name":"Karlsplatz","coord":[48.139,11.566],"arrivalTimePlanned":"${now.plusSeconds(1200)}"}"""
        // The tram departs Hauptbahnhof 720 s from now and reaches Karlsplatz at 1200 s.
        val tram = """{"legs":[{"origin":$hbf,"destination":$karlsplatz,"transportation":{"id":"mvv:tram:19","name":"Tram 19","product":{"id":19,"type":4}},"stopSequence":[$hbf,$karlsplatz]}]}"""
        reply("startNavigation", mapOf("initialJourney" to tram, "config" to config))
        idleUntil { states().size == 2 } // 12 minutes to the departure: the real-time check and a new search run
        val leg = states().last().getValue("journey").jsonObject.getValue("legs").jsonArray[0].jsonObject
        // After the realtime check and the new search, the first leg still carries the tram's
        // transportation id.
        assertEquals("mvv:tram:19", leg.getValue("transportation").jsonObject.getValue("id").jsonPrimitive.content)
    }

    @Test
    fun aCoordinateOffTheRouteIsRecalculatedByTheTripPlanner() {
        start()
        dart.idle(300) // one recalculation runs at a time: let the one for the tracker's start event end
        reply("recalculateFromCoordinate", mapOf("lat" to 48.15, "lon" to 11.54))
        idleUntil { states().size == 2 }
        // The backend log must show a trip request. The new journey starts at the coord: id built
        // from the given coordinate, longitude first.
        assertTrue("GET /efa/XML_TRIP_REQUEST2" in dart.backend.log)
        val origin = states().last().getValue("journey").jsonObject.getValue("legs").jsonArray[0].jsonObject.getValue("origin")
        assertEquals("coord:11.54:48.15:WGS84[DD.DDDDD]", origin.jsonObject.getValue("id").jsonPrimitive.content)
    }

    /** A line 19 vehicle (customer 05 of the vehicle tables) near, offering the three requests: its advertising data. */
    private val vehicle = "02010603031F1F0FFF787D001007051300280006002A00".chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** Navigates onto the bus leg and lets the vehicle advertise until the app's vehicle scan reports it (every 10 s). */
    private fun boardTheVehicle() {
        start()
        dart.location(48.14015, 11.55845) // at Hauptbahnhof: enter the bus
        // The same address is the target of the gatt write asserted below.
        dart.bluetooth.vehicle("00:1F:1F:00:00:2A", vehicle)
        // Idles a full 10 s scan period before polling for the info envelope.
        dart.idle(10_000)
        idleUntil { events().any { it.type == "NAVIGATION_VEHICLE_INFO" } }
    }

    @Test
    fun aVehicleOfTheLegsLineIsReportedAndARequestWritesItsCodeToIt() {
        boardTheVehicle()
        val info = events().last { it.type == "NAVIGATION_VEHICLE_INFO" }.getValue("data").jsonObject
        assertEquals("mvv:319::H", info.getValue("lineId").jsonPrimitive.content)
        // Each serviceList entry is a JSON string that is parsed again. The codes 1, 2 and 4 are
        // expected, in that order.
        assertEquals(listOf(1, 2, 4), info.getValue("serviceList").jsonArray
            .map { Json.parseToJsonElement(it.jsonPrimitive.content).jsonObject.getValue("code").jsonPrimitive.int })

        val reported = mutableListOf<String>()
        dart.bluetooth.report = { reported += it }
        reply("performAction", "VehicleRequestDoorSignal")
        dart.bluetooth.vehicle("00:1F:1F:00:00:2A", vehicle) // still advertising: the request's scan finds it
        idleUntil { events().any { it.type == "NAVIGATION_VEHICLE_INFO_RESPONSE" } }
        // A 16-bit UUID in the Bluetooth base form; the expected write uses it as both the service
        // and the characteristic.
        val service = "00001f1f-0000-1000-8000-00805f9b34fb"
        // The write carries 04, the request's code. The response repeats that code with result 0.
        assertTrue(reported.toString(), "gatt write 00:1F:1F:00:00:2A $service $service 04" in reported)
        val response = events().single { it.type == "NAVIGATION_VEHICLE_INFO_RESPONSE" }.getValue("data").jsonObject
        assertEquals(0 to 4, response.getValue("result").jsonPrimitive.int to response.getValue("code").jsonPrimitive.int)
    }

    @Test
    fun logFilePathsListTheLogAndTheRecording() {
        // Before start there are no log paths, so the reply value is null.
        assertNull(reply("getLogfilePaths"))
        start()
        dart.location(48.14015, 11.55845)
        idleUntil { states().size == 2 }
        val names = (reply("getLogfilePaths") as List<*>).map { it.toString().substringAfterLast('/') }
        // Once a state change has happened, there must be a log file and a recording file, matched
        // by name prefix only.
        assertTrue(names.toString(), names.any { it.startsWith("ACME_NAVIGATION") } && names.any { it.startsWith("record-") })
    }
}
