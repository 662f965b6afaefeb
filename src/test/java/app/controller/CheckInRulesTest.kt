/*
 * Robolectric tests for the building blocks of check-in. They cover stop filters that decide
 * whether a stop lies in the traffic network and the token store with the controller's token
 * checks. They also cover how the HTTP client maps errors against a local test backend, and how
 * the current trip is kept across a simulated restart. Each test builds a fresh configuration for
 * a base URL and organization. Stops come from a helper with a fixed default coordinate.
 */
package app.controller

import app.checkin.CheckInPayload
import app.checkin.CheckInResponse
import app.checkin.CheckOutPayload
import app.checkin.MyTicketsRequest
import app.config.Configuration.StopFilter
import app.config.providers.CompositeConfigProvider
import app.device.DateTime
import app.device.Environment
import app.geo.Coordinate
import app.geo.Polygon
import app.http.HttpClient
import app.mapping.RouteException
import app.tracking.Event
import backend.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the check-in jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class CheckInRulesTest {
    /**
     * Robolectric's application context backs the stores that the tests persist into.
     */
    private val env = Environment(RuntimeEnvironment.getApplication())
    private fun config(url: String, org: String = "demo") = CompositeConfigProvider().createConfiguration(org, "demo", url, emptyList())
    /**
     * The given id becomes parentId, and the stop id is that id followed by ":1:1".
     */
    private fun stop(id: String, lat: Double = 48.14, lon: Double = 11.56, nets: List<Event.StopInfo.Net>? = null) =
        Event.StopInfo(stopId = "$id:1:1", parentId = id, coordinate = Coordinate(lat, lon), nets = nets)

    @Test
    fun stopFiltersDecideTheTrafficNetwork() {
        // GlobalIdFilter takes two prefix lists. Stops under either list pass matchesStop, but
        // matchesStopChecked accepts only stops under the second list, as the checks below show.
        val ids = StopFilter.GlobalIdFilter(listOf("de:05"), listOf("de:11"))
        assertTrue(ids.matchesStop(stop("de:05315:1")) && ids.matchesStop(stop("de:11000:9")))
        assertFalse(ids.matchesStop(stop("de:09162:6")))
        assertTrue(ids.matchesStopChecked(stop("de:11000:9")) && !ids.matchesStopChecked(stop("de:05315:1")))

        // A closed ring of five points, with the last repeating the first, spanning lat 48 to 49
        // and lon 11 to 12. It is converted to Mercator for the polygon.
        val square = listOf(Coordinate(48.0, 11.0), Coordinate(48.0, 12.0), Coordinate(49.0, 12.0), Coordinate(49.0, 11.0), Coordinate(48.0, 11.0))
        val area = StopFilter.PolygonFilter(listOf(Polygon(square.map { it.toMercator() })))
        // The default stop at 48.14, 11.56 lies inside the square, while 48.78, 9.18 is west of
        // lon 11 and lies outside.
        assertTrue(area.matchesStop(stop("de:09162:6")))
        assertFalse(area.matchesStop(stop("de:08111:1", lat = 48.78, lon = 9.18)))
        // 47.999 is 0.001 degrees of latitude south of the edge, about 111 m, so the radius of 500
        // lets this point just outside the polygon count as in the area.
        assertTrue(area.isInArea(Coordinate(47.999, 11.5), radius = 500))

        // For net "vrn", a stop with id 1 matches and a stop with id 2 is rejected by the set
        // containing 2. The whitelisted stop matches even with no net info at all.
        val nets = StopFilter.NetFilter(listOf(StopFilter.NetFilter.Net("vrn", setOf(2), setOf(3))), whitelist = listOf("de:08212:89"))
        assertTrue(nets.matchesStop(stop("de:1", nets = listOf(Event.StopInfo.Net("vrn", listOf(1))))))
        assertFalse(nets.matchesStop(stop("de:1", nets = listOf(Event.StopInfo.Net("vrn", listOf(2))))))
        assertTrue(nets.matchesStop(stop("de:08212:89")))

        // The default organization's ids leave Munich out; the demo region takes it in.
        assertFalse(config("http://x", org = "other").areaOfValidity.matchesStop(stop("de:09162:6")))
        assertTrue(config("http://x").areaOfValidity.matchesStop(stop("de:09162:6")))
    }

    @Test
    fun tokenExpiresAfterItsValidity() {
        val store = AuthTokenStore(config("http://x"), env)
        assertFalse(store.isValid())
        // A positive validity makes the token valid. Logging in with -1 keeps the token stored but
        // already expired, so hasToken and isValid disagree.
        store.login("token", 60)
        assertTrue(store.isValid())
        store.login("token", -1)
        assertTrue(store.hasToken() && !store.isValid())

        // The controller refuses requests with an expired or missing token.
        val controller = ControllerImpl(config("http://x"), null, env, { throw AssertionError() }, "log")
        // getOrderWindows reports through its callback, and error holds the last error it
        // reported.
        var error: Error? = null
        controller.getOrderWindows { _, e -> error = e }
        // With the expired token left by the store above, the controller reports
        // AccessTokenExpired rather than UserNotLoggedIn.
        assertEquals(ErrorCode.AccessTokenExpired.code, error!!.code)
        // After stopCheckIn the same call reports UserNotLoggedIn, so stopCheckIn leaves no token
        // behind.
        controller.stopCheckIn()
        controller.getOrderWindows { _, e -> error = e }
        assertEquals(ErrorCode.UserNotLoggedIn.code, error!!.code)
    }

    @Test
    fun backendAndTransportErrorsBecomeErrorCodes() = Backend().use { backend ->
        fun code(url: String, token: String = "t") = runBlocking {
            (HttpClient(config(url), env).getMyTickets(MyTicketsRequest(orderWindowID = 1), token).exceptionOrNull() as RouteException).error
        }
        // A business error of the service keeps its id and gets its text.
        val none = code(backend.baseUrl)
        assertEquals(-1022, none.code)
        assertTrue(none.message, none.message.endsWith("(Code -1022)"))
        // HTTP statuses: 401 is Unauthorized, others fail the request with the status inside.
        assertEquals(ErrorCode.Unauthorized.code, code(backend.baseUrl, token = "").code)
        val notFound = code(backend.baseUrl + "/elsewhere")
        // A wrong path gives 404, which is kept as the inner error's code under RequestFailed.
        assertEquals(ErrorCode.RequestFailed.code to 404, notFound.code to notFound.inner!!.code)
        // Nothing listening
        assertEquals(ErrorCode.NoInternetConnection.code, code("http://127.0.0.1:1").code)
    }

    @Test
    fun storedTripSurvivesARestart() {
        val config = config("http://x")
        val payload = CheckInPayload(1, 0, 0, 0, "Hauptbahnhof", "de:09162:6", listOf(Coordinate(48.14, 11.56)), false)
        val response = CheckInResponse("qr", "T7", DateTime(), DateTime().plusSeconds(3600), tariffScopeArea = "de", tariffScope = listOf("de"))
        val stop = Stop("Karlsplatz", "de:09162:7", lat = 48.139, lon = 11.566)
        val info = CheckOutInfo(CheckOutPayload.CheckOutType.SelectedStopList, DateTime(), stop, Notification2.create(NotificationType.CheckOutStarted, false, stop))
        // The second save replaces the first and adds the check-out info, which the reload below
        // must still see.
        CurrentTripStore(config, env).setCurrentTrip(CurrentTrip(payload, response, token = "token"))
        CurrentTripStore(config, env).setCurrentTrip(CurrentTrip(payload, response, token = "token", checkOutInfo = info))

        // Clearing TripCache's loaded flag makes the next store read back what setCurrentTrip
        // persisted.
        TripCache.loaded = false // a new process
        val trip = CurrentTripStore(config, env).getCurrentTrip()!!
        assertEquals("T7" to "Karlsplatz", trip.ticket.id to trip.checkOutInfo!!.stop.name)

        // Saving null removes the trip, so after another reload nothing is restored.
        CurrentTripStore(config, env).setCurrentTrip(null)
        TripCache.loaded = false
        assertNull(CurrentTripStore(config, env).getCurrentTrip())
    }
}
