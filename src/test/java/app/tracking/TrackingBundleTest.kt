/*
 * Builds a tracking bundle from four events with EventBatcher.split and checks its way points,
 * timestamps, beacons, check-out info and JSON form. `split` returns the bundle together with
 * last-sent info. Passing that info back must yield null when no event has been added since.
 */
package app.tracking

import app.device.DateTime
import app.device.json
import app.geo.Coordinate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackingBundleTest {
    /**
     * All times are offsets in seconds from this fixed instant, so the assertions can name exact
     * times.
     */
    private val t0 = DateTime(1_800_000_000.0)
    private val hbf = Event.StopInfo("de:09162:6:1:1", "de:09162:6", "Gleis 1", "Hauptbahnhof", 3.0, 0, 9162000,
        listOf(Event.StopInfo.Net("mvv", listOf(1))), Coordinate(48.1401, 11.5585))
    private val karlsplatz = Event.StopInfo("de:09162:7:1:1", "de:09162:7", "Karlsplatz", "Karlsplatz")

    private fun at(seconds: Int, action: Event.Action, stops: List<Event.StopInfo>? = null) =
        Event(datetime = t0.plusSeconds(seconds), action = action, stopInfo = stops)

    private val events = listOf(
        at(0, Event.Action.Start),
        at(10, Event.Action.StopFound, listOf(hbf)),
        at(70, Event.Action.StopLost, listOf(hbf)),
        at(400, Event.Action.StopFound, listOf(karlsplatz)),
    )

    /**
     * Only `lastSent` varies between calls. The beacon at 20 s falls inside the event span, and
     * the check-out at 900 s falls after the last event at 400 s.
     */
    private fun split(lastSent: TrackingStorage.LastSentInfo?) = EventBatcher().split(
        "trip-1", "Client", "Org", events, listOf(Bundle2.Beacon("B", 1, 2, t0.plusSeconds(20))), lastSent,
        null, t0.plusSeconds(500), null, null, listOf(Bundle2.CheckOutInfo(t0.plusSeconds(900), 1, Bundle2.CheckOutInfo.CheckOutAction.CheckOut)),
    ) { true }

    @Test
    fun eventsAreBatchedIntoWayPointsAndSerialised() {
        val (bundle, lastSent) = split(null)!!

        // A StopFound and StopLost pair becomes one way point, from 10 s to 70 s. The unpaired
        // StopFound at Karlsplatz adds a second way point.
        assertEquals(listOf("de:09162:6:1:1", "de:09162:7:1:1"), bundle.wayPoints!!.map { it.stops!!.single().id })
        val first = bundle.wayPoints!![0]
        assertEquals(t0.plusSeconds(10) to t0.plusSeconds(70), first.appearTime to first.disappearTime)
        assertEquals("de:09162:6", first.stops!![0].parentId)
        // The three timestamps are the first event, the last event and the 500 s value passed to
        // split.
        assertEquals(Bundle2.Timestamps(t0, t0.plusSeconds(400), t0.plusSeconds(500)), bundle.timestamps)
        assertEquals(1, bundle.beacons!!.size)
        assertEquals(emptyList<Bundle2.CheckOutInfo>(), bundle.checkOutInfo) // outside the event window

        val text = json.encodeToString(Bundle2.serializer(), bundle)
        // The format is the string "2", and the client passed as "Client" is written in lower
        // case. A coordinate is written as a [lat, lon] array.
        assertTrue(text, text.contains("\"format\":\"2\"") && text.contains("\"clientName\":\"client\"") &&
            text.contains("\"action\":\"StopFound\"") && text.contains("\"coordinate\":[48.1401,11.5585]"))
        // Decoding and re-encoding must reproduce the text exactly.
        assertEquals(text, json.encodeToString(Bundle2.serializer(), json.decodeFromString(Bundle2.serializer(), text)))

        // Nothing new since the last upload: no bundle.
        assertEquals(3, lastSent.lastEventIdx)
        assertNull(split(lastSent))
    }
}
