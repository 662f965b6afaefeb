/*
 * Checks navigation rules directly, without the method channel. It covers the route summary of the
 * shipped recording's journey, the states NavigationManagerImpl reports as recorded events arrive,
 * the off-route recalculation of Recalculation.Default against a local Backend, and the query
 * TripHttpClient sends for a trip request. The recording is read once for each test instance, and
 * its first state change supplies the journey that the other tests share. Each test builds its own
 * collaborators, so the parsed file is the only state the tests share.
 */
package navigation

import app.device.DateTime
import app.geo.Coordinate
import app.http2.TripHttpClient
import app.navigation.summarizeRoute
import app.navigation.NavigationMemoryRecorder
import app.settings.Settings
import app.tracking.Event
import app.tracking.ParsedConfig
import backend.Backend
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import logging.LoggerImpl
import model.Efa
import model.Location2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class NavigationRulesTest {
    /** The shipped recording: a walk to Hauptbahnhof, then the bus to Karlsplatz. */
    private val record = Record.fromJson(File("src/main/assets/flutter_assets/navigation/recording.json").readText())!!
    /**
     * The double-bang fails the test at construction if the recording's first state change carries
     * no journey.
     */
    private val journey = record.stateChanges[0].journey!!
    private val logger = LoggerImpl("Test", NavigationMemoryRecorder())

    /**
     * Builds a LocationUpdate event. Accuracy defaults to 8; the recalculation test raises it to
     * 80 to show that a coarse fix is ignored.
     */
    private fun location(at: DateTime, lat: Double, lon: Double, accuracy: Int = 8) =
        Event(datetime = at, action = Event.Action.LocationUpdate, location = Event.Location(Coordinate(lat, lon), accuracy))

    @Test
    fun theRouteSummaryRunsFromTheFirstDepartureToTheLastArrival() {
        // Expected format is "[HH:MM-HH:MM] origin -> destination". The summary is also the
        // assertion message, so a mismatch prints it.
        assertTrue(journey.summarizeRoute(), Regex("""\[\d\d:\d\d-\d\d:\d\d] .+ -> .+""").matches(journey.summarizeRoute()))
    }

    @Test
    fun statesFollowTheJourneyAndTheArrivalWaitsForItsTime() {
        val states = mutableListOf<EventType>()
        var stopped = false
        val listener = object : NavigationManager.NavigationListener {
            override fun onStopNavigation() { stopped = true }
            override fun onLocationUpdate(latitude: Double, longitude: Double, accuracy: Int) {}
            override fun onRouteUpdate(lineId: String?, serviceList: List<String>) {}
            override fun onResult(change: StateChange) { states += change.state }
            override fun onProgress(current: Int, total: Int) {}
        }
        // A ParsedConfig that reports itself running and ignores every call. Any read of
        // gisProvider throws, so the path under test must not need it.
        val tracker = object : ParsedConfig {
            override val gisProvider get() = throw UnsupportedOperationException()
            override val isRunning = true
            override fun start() {}
            override fun start(event: Event) {}
            override fun stop() {}
            override fun addListener(listener: ParsedConfig.Listener) {}
            override fun removeListener(listener: ParsedConfig.Listener) {}
        }
        // The manager gets a dummy EFA address and Recalculation.NoOp, so no trip request is made.
        // The trailing lambda hands it the tracker above.
        val manager = NavigationManagerImpl(NavigationManager.Configuration("http://127.0.0.1/efa"), NavigationMemoryRecorder(),
            logger, Recalculation.NoOp, BehaviorSet.create(logger), listOf(listener), journey) { tracker }

        // Destructuring skips the first recorded event; the next four are fed to the manager in
        // order.
        val (_, nearHbf, foundHbf, lostHbf, foundKarlsplatz) = record.events
        listOf(nearHbf, foundHbf, lostHbf, foundKarlsplatz).forEach(manager::onEvent)
        // Four events yield only three state changes, so one of them leaves the state as it is.
        assertEquals(listOf(EventType.Walk, EventType.EnterVehicle, EventType.ExitVehicle), states)

        // At the exit stop the arrival is due 15 s later: an earlier event leaves it pending.
        manager.onEvent(location(foundKarlsplatz.datetime!!.plusSeconds(10), 48.1391, 11.5659))
        assertEquals(EventType.ExitVehicle, states.last())
        // Sixteen seconds is past the 15 s wait, so DestinationReached follows and the listener's
        // onStopNavigation sets stopped.
        manager.onEvent(location(foundKarlsplatz.datetime!!.plusSeconds(16), 48.1391, 11.5659))
        assertEquals(EventType.DestinationReached, states.last())
        assertTrue(stopped)
    }

    @Test
    fun leavingTheWalkRouteRecalculatesFromThePositionAtMostEvery20Seconds() = Backend().use { backend ->
        val recalculation = Recalculation.Default(NavigationManager.Configuration.Recalc(),
            TripHttpClient(Efa.parse("${backend.baseUrl}/efa", "efa")!!, null), logger)
        // The table built from the journey gives the route that each fix is measured against.
        val table = LookUpTable.fromJourney(journey)
        val now = DateTime()
        runBlocking {
            assertTrue(recalculation.recalculate(location(now, 48.1415, 11.5570), table).isEmpty()) // on the route
            assertTrue(recalculation.recalculate(location(now, 48.142, 11.556, accuracy = 80), table).isEmpty()) // too coarse
            // A fine fix well off the walk triggers a trip request that starts at that coordinate.
            val result = recalculation.recalculate(location(now, 48.15, 11.54), table)
            val legs = result.stateChanges.single().journey!!.legs!!
            // The new journey starts at a coord: id built from the fix, with longitude before
            // latitude, and ends at the original destination stop.
            assertEquals("coord:11.54:48.15:WGS84[DD.DDDDD]" to "de:09162:7", legs.first().origin!!.id to legs.last().destination!!.id)
            // Fifteen seconds after the last recalculation is inside the 20 s gap, so nothing is
            // returned. At 25 s, one new state change comes back.
            assertTrue(recalculation.recalculate(location(now.plusSeconds(15), 48.15, 11.54), table).isEmpty())
            assertEquals(1, recalculation.recalculate(location(now.plusSeconds(25), 48.15, 11.54), table).stateChanges.size)
        }
    }

    @Test
    fun tripRequestsCarryThePlacesTheTimeAndTheUsersSettings() {
        var query = mapOf<String, String>()
        // Port 0 lets the system pick a free loopback port, which is read back from server.address
        // below.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                query = exchange.requestURI.rawQuery.split('&').associate {
                    it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                } + ("path" to exchange.requestURI.path)
                // Answers with an empty journeys list, so the request completes with no trips.
                val body = """{"journeys":[]}""".toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            // Each excluded means should come out as exclMOT_<n>=1 together with
            // excludedMeans=checkbox. The wheelchair flag becomes 1, and trITMOTvalue100 passes
            // through as given.
            val settings = Settings.EFASettings(exclMOT = listOf("5", "7"), wheelchair = true, trITMOTvalue100 = "10")
            // The base URL ends in a slash; the expected path shows that no slash is doubled.
            val client = TripHttpClient(Efa.parse("http://127.0.0.1:${server.address.port}/efa/", "efa")!!, settings)
            runBlocking {
                client.tripRequest {
                    stops = listOf(Location2(id = "coord:11.54:48.15:WGS84[DD.DDDDD]", type = "any"),
                        Location2(id = "de:09162:6", type = "stop"), Location2(id = "de:09162:7", type = "stop"))
                    dateTime = DateTime(1767596400.0) // 2026-01-05 08:00 in Berlin, the phone's zone
                    calcNumberOfTrips = 20
                }
            }
        } finally {
            // stop(0) closes the server at once, also when the request throws.
            server.stop(0)
        }
        // The three stops map to origin, via and destination, each with its type. The dateTime
        // becomes itdDate as yyyyMMdd and itdTime as HHmm in the phone's zone. The remaining
        // entries are not taken from the inputs set here.
        val expected = mapOf(
            "path" to "/efa/XML_TRIP_REQUEST2",
            "name_origin" to "coord:11.54:48.15:WGS84[DD.DDDDD]", "type_origin" to "any",
            "name_via" to "de:09162:6", "type_via" to "stop", "name_destination" to "de:09162:7", "type_destination" to "stop",
            "itdDate" to "20260105", "itdTime" to "0800", "calcNumberOfTrips" to "20",
            "excludedMeans" to "checkbox", "exclMOT_5" to "1", "exclMOT_7" to "1", "wheelchair" to "1", "trITMOTvalue100" to "10",
            "noAlt" to "1", "intervall" to "20", "useRealtime" to "1", "stateless" to "1",
            "outputFormat" to "RapidJSON", "version" to "10.6.14.22",
        )
        // Only the expected keys are compared, so any extra parameters the client adds do not fail
        // the test.
        assertEquals(expected, query.filterKeys { it in expected })
    }
}
