/*
 * Runs the tracking controller under Robolectric with a GPS provider and a stop-info provider. It
 * feeds the controller simulated fixes near known stops and checks the stop events its listener
 * receives. `start` grants fine location and adds the listener before starting the controller.
 * Each `fixAt` delivers one fix and then advances the main looper, so the fix is handled before
 * the next one. `events` accumulates over the whole test.
 */
package app.tracking

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import app.location2.StopInfoProviderConfiguration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StopDetectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Event>()

    private fun start(configuration: TrackingConfiguration) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = TrackingControllerFactory.createController(configuration, app)
        // The listener is added before `start`, so events raised while starting are recorded as
        // well.
        controller.addListener(object : ParsedConfig.Listener {
            override fun onEvent(event: Event) { events += event }
        })
        controller.start()
    }

    private fun fixAt(lat: Double, lon: Double, accuracy: Float = 10f) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // past the 1 s update interval
    }

    /**
     * Keeps only events that carry stop info, as (action, stop ids) pairs, so location events do
     * not disturb the expected lists.
     */
    private fun stopEvents() = events.filter { it.stopInfo != null }.map { e -> e.action to e.stopInfo!!.map { it.stopId } }

    @Test
    fun gpsFixesInStopAreasFindAndLoseStops() {
        // StopInfo is listed first, but the factory builds the location provider before it.
        start(TrackingConfiguration(listOf(ProviderType.StopInfo, ProviderType.LocationGPS)))

        fixAt(48.14010, 11.55850) // inside platform 1 of Hauptbahnhof
        fixAt(48.13900, 11.56600) // Karlsplatz, 700 m away

        // Moving 700 m away first loses the first stop and then finds the second, in that order.
        assertEquals(
            listOf(
                Event.Action.StopFound to listOf("de:09162:6:1:1"),
                Event.Action.StopLost to listOf("de:09162:6:1:1"),
                Event.Action.StopFound to listOf("de:09162:7:1:1"),
            ),
            stopEvents(),
        )
        // The first found stop carries its parent id and name and a single net with line list [1].
        val found = events.first { it.action == Event.Action.StopFound }.stopInfo!!.single()
        assertEquals("de:09162:6" to "Hauptbahnhof", found.parentId to found.parentName)
        assertEquals(listOf(Event.StopInfo.Net("mvv", listOf(1))), found.nets)
    }

    @Test
    fun coarseFixesAndBeaconStopsAreNotFoundByLocation() {
        // Here GPS comes first in the list, and the stop-info provider gets a configuration built
        // with `false`.
        start(TrackingConfiguration(listOf(ProviderType.LocationGPS, ProviderType.StopInfo), StopInfoProviderConfiguration(false)))

        // A precise fix on a platform that has a beacon produces no stop event.
        fixAt(48.14080, 11.55950) // platform 2, which has a beacon
        // An accuracy of 800 is too coarse. The 10 m fix at the same spot below does find the
        // stop, so accuracy alone decides.
        fixAt(48.14010, 11.55850, accuracy = 800f) // platform 1, too coarse
        assertEquals(emptyList<Any>(), stopEvents())

        fixAt(48.14010, 11.55850) // platform 1, precise
        assertEquals(listOf(Event.Action.StopFound to listOf("de:09162:6:1:1")), stopEvents())
    }
}
