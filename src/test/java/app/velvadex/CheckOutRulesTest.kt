/*
 * Exercises each automatic check-out rule on its own. Each test calls `update(now, event)` with
 * hand-built events and with plain clock ticks, where the event is null, and reads results through
 * `summary`. A rule returns null while nothing is due. Rules keep state across calls, so each test
 * feeds them in time order from `t0`. `evaluate` maps a user's answer to a notification onto a new
 * result.
 */
package app.velvadex

import app.checkin.CheckOutPayload.CheckOutType
import app.config.Configuration
import app.controller.Notification2
import app.controller.NotificationType
import app.device.DateTime
import app.geo.Coordinate
import app.tracking.Event
import app.tracking.Event.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules of automatic check-out, one case each: what they report, when, and how forcefully. */
class CheckOutRulesTest {
    /**
     * Taken once, so every offset below is relative to the same instant.
     */
    private val t0 = DateTime()
    private fun at(seconds: Int) = t0.plusSeconds(seconds)
    /**
     * Id, parent id and name are all the same string, and every stop sits at one fixed coordinate.
     */
    private fun stop(id: String, transfer: Boolean = false) =
        Event.StopInfo(stopId = id, parentId = id, name = id, coordinate = Coordinate(48.14, 11.56), isTransferStation = transfer)
    /**
     * A single stop is wrapped into the list that Event expects.
     */
    private fun event(action: Action, seconds: Int = 0, location: Event.Location? = null, stop: Event.StopInfo? = null, vehicles: List<Event.VehicleInfo>? = null) =
        Event(datetime = at(seconds), action = action, location = location, stopInfo = stop?.let { listOf(it) }, vehicleInfo = vehicles)
    /**
     * Only latitude varies; longitude 11.56 and accuracy 10 stay fixed.
     */
    private fun fix(lat: Double, speed: Double? = null, mock: Boolean = false) =
        Event.Location(wgs84 = Coordinate(lat, 11.56), accuracy = 10, speed = speed, isMockLocation = mock)

    /** Notification type, check-out type and whether it checks out, of a rule's result. */
    private fun CheckOutRule.Result?.summary() = this?.let { Triple(it.notification?.code?.let(NotificationType::fromCode), it.checkOutType, it.notification?.isForcedCheckOut) }

    /** The network: stops whose id starts with "de:09162", positions south of latitude 48.3. */
    private val network = object : Configuration.StopFilter {
        override fun matchesStop(stopInfo: Event.StopInfo) = stopInfo.stopId!!.startsWith("de:09162")
        override fun isInArea(coordinate: Coordinate, radius: Int) = coordinate.lat < 48.3
    }
    /**
     * Both area rules report leaving the network in the same forced form.
     */
    private val leftNetwork = Triple(NotificationType.LeftValidTrafficNetwork, CheckOutType.BeOutLeftValidTrafficNetwork, true)

    @Test
    fun areaExitChecksOutOutsideTheArea() {
        val rule = AreaExitRule(network)
        // Latitude 48.14 is below 48.3, so inside the area, and nothing is reported.
        assertNull(rule.update(t0, event(Action.LocationUpdate, location = fix(48.14))))
        // Latitude 48.5 lies outside the area, so the check-out is forced.
        assertEquals(leftNetwork, rule.update(t0, event(Action.LocationUpdate, location = fix(48.5))).summary())
    }

    @Test
    fun stopAreaExitChecksOutAtTheLastStopOfTheNetwork() {
        val rule = StopAreaExitRule(network)
        // A stop inside the network is remembered. A stop outside it then triggers the check-out.
        assertNull(rule.update(t0, event(Action.StopFound, stop = stop("de:09162:6"))))
        val result = rule.update(t0, event(Action.StopFound, stop = stop("de:08111:1")))
        assertEquals(leftNetwork, result.summary())
        // The check-out stop is the last network stop seen, not the stop that triggered the rule.
        assertEquals("de:09162:6", result!!.checkOutStop!!.stopId)
    }

    @Test
    fun mockLocationChecksOut() {
        val rule = MockLocationRule()
        // An ordinary fix gives nothing; only a fix flagged as mock checks out.
        assertNull(rule.update(t0, event(Action.LocationUpdate, location = fix(48.14))))
        assertEquals(Triple(NotificationType.DetectedMockLocation, CheckOutType.BeOutFakeGPS, true),
            rule.update(t0, event(Action.LocationUpdate, location = fix(48.14, mock = true))).summary())
    }

    @Test
    fun maxTravelTimeWarnsThenChecksOutAtValidTo() {
        // The journey starts at t0 and ends validity at 90 minutes.
        val rule = MaxTravelTimeRule(t0, at(90 * 60))
        // At 59 minutes there is no warning yet.
        assertNull(rule.update(at(59 * 60), null))
        val warning = rule.update(at(61 * 60), null)
        // Past the hour comes a warning that does not check out yet.
        assertEquals(Triple(NotificationType.MaxTravelTimeExceededWarning, CheckOutType.BeOutMaxTravelTime, false), warning.summary())
        // The reported duration is 60 at 61 minutes elapsed.
        assertEquals(60, warning!!.notification!!.currentDuration)
        // The warning is sent once, not on every later tick.
        assertNull(rule.update(at(62 * 60), null))
        // Past the 90-minute end, the check-out is forced.
        assertEquals(Triple(NotificationType.MaxTravelTimeExceeded, CheckOutType.BeOutMaxTravelTime, true), rule.update(at(91 * 60), null).summary())
        // Answering the warning with the check-out action turns it into a started check-out.
        assertEquals(NotificationType.CheckOutStarted.code,
            rule.evaluate(NotificationType.MaxTravelTimeExceededWarning, Notification2.UserAction.checkOut.code)!!.notification!!.code)
    }

    @Test
    fun maxStopStaySendsTheMostAdvancedDueCheckAndStopLostDisarms() {
        val rule = MaxStopStayRule()
        // The stay begins with the StopFound at t0.
        assertNull(rule.update(t0, event(Action.StopFound, stop = stop("de:09162:6"))))
        // At 45 minutes comes a warning, and at 61 minutes the forced check-out.
        assertEquals(Triple(NotificationType.MaxStopStayDurationExceededWarning, CheckOutType.BeOutMaxStopStayPeriod, false), rule.update(at(45 * 60), null).summary())
        assertEquals(Triple(NotificationType.MaxStopStayDurationExceeded, CheckOutType.BeOutMaxStopStayPeriod, true), rule.update(at(61 * 60), null).summary())
        // Finding the same stop again and then losing it ends the stay, so even at 200 minutes
        // nothing is reported.
        rule.update(at(62 * 60), event(Action.StopFound, 62 * 60, stop = stop("de:09162:6")))
        rule.update(at(63 * 60), event(Action.StopLost, 63 * 60, stop = stop("de:09162:6")))
        assertNull(rule.update(at(200 * 60), null))
    }

    @Test
    fun durationRemindRemindsAtTheShortestDurationChecksOutAtTheLongestAndContinueCancels() {
        val rule = DurationRemindRule()
        // The Start event begins the timing.
        assertNull(rule.update(t0, event(Action.Start)))
        // A reminder comes at 21 minutes and a started, forced check-out at 26 minutes. Nothing
        // follows at 27 minutes.
        assertEquals(Triple(NotificationType.RemindToCheckOut, CheckOutType.AssistRemindToCheckOut, false), rule.update(at(21 * 60), null).summary())
        assertEquals(Triple(NotificationType.CheckOutStarted, CheckOutType.AssistRemindToCheckOut, true), rule.update(at(26 * 60), null).summary())
        assertNull(rule.update(at(27 * 60), null))
        // Answering the reminder with continue-journey gives a cancel result.
        assertEquals(true, rule.evaluate(NotificationType.RemindToCheckOut, Notification2.UserAction.continueJourney.code)!!.isCancel)
    }

    @Test
    fun remindCheckOutRepeatsEveryTenMinutesUnlessOnTheRoute() {
        val rule = RemindCheckOutRule(t0)
        val reminder = Triple(NotificationType.RemindToCheckOut, CheckOutType.AssistRemindToCheckOut, false)
        // Nothing comes before 30 minutes, then a reminder at 31 minutes.
        assertNull(rule.update(at(29 * 60), null))
        assertEquals(reminder, rule.update(at(31 * 60), null).summary())
        // Four minutes later there is nothing. At 42 minutes, 11 minutes after the first reminder,
        // another one comes.
        assertNull(rule.update(at(35 * 60), null))
        assertEquals(reminder, rule.update(at(42 * 60), null).summary())
        // At 60 minutes, 18 minutes after the last reminder, a route update with route info
        // suppresses the reminder.
        assertNull(rule.update(at(60 * 60), Event(datetime = at(60 * 60), action = Action.RouteUpdate, routeInfo = true)))
    }

    @Test
    fun exitRulesActHalfAMinuteAfterLeavingAVehicleAwayFromAStation() {
        // The same sequence drives both rules, so only the form of the result differs.
        fun run(rule: BaseExitRule): CheckOutRule.Result? {
            val vehicle = Event.VehicleInfo("U1", "Mitte", "v1").apply { timestamp = t0 }
            rule.update(t0, event(Action.StopFound, stop = stop("de:09162:6")))
            rule.update(t0, event(Action.VehicleUpdate, vehicles = listOf(vehicle)))
            // A slow fix at 170 s, north of the stop's coordinate.
            rule.update(at(170), event(Action.LocationUpdate, 170, location = fix(48.15, speed = 0.5)))
            // The vehicle list empties at 180 s. Nothing is reported at once.
            assertNull(rule.update(at(180), event(Action.VehicleUpdate, 180, vehicles = emptyList())))
            // Twenty seconds after leaving, there is still nothing. At 211 s, 31 s after leaving,
            // the result arrives.
            assertNull(rule.update(at(200), null))
            return rule.update(at(211), null)
        }
        // The base rule checks out, while the assist rule only suggests.
        assertEquals(Triple(NotificationType.ExitVehicleNoTransitStationBeOut, CheckOutType.BeOutExitVehicleNoTransitStation, true), run(BaseExitRule()).summary())
        assertEquals(Triple(NotificationType.ExitVehicleNoTransitStationSuggestion, CheckOutType.AssistExitVehicleNoTransitStation, false), run(AssistExitRule()).summary())
    }

    @Test
    fun walkingAwayFromAStopWarnsThenChecksOutOrSuggests() {
        fun run(rule: CheckOutRule, until: Int): CheckOutRule.Result? {
            // The stop is lost at t0, followed 10 s later by a fix moving at speed 1.2.
            rule.update(t0, event(Action.StopLost, stop = stop("de:09162:6")))
            rule.update(at(10), event(Action.LocationUpdate, 10, location = fix(48.15, speed = 1.2)))
            // The tick at 61 s always runs, so any state it sets is in place before a later tick.
            // When `until` is 61, its result is returned; otherwise the tick at `until` is
            // returned.
            return rule.update(at(61), null).takeIf { until == 61 } ?: rule.update(at(until), null)
        }
        assertEquals(Triple(NotificationType.StoppedUsingPublicTransportWarning, CheckOutType.BeOutStoppedUsingPublicTransport, false),
            run(StoppedUsingPublicTransportRule(), 61).summary())
        // At 182 s the rule checks out, and its notification names the stop that was lost.
        val beOut = run(StoppedUsingPublicTransportRule(), 182)
        assertEquals(Triple(NotificationType.StoppedUsingPublicTransportBeOut, CheckOutType.BeOutStoppedUsingPublicTransport, true), beOut.summary())
        assertEquals("de:09162:6", beOut!!.notification!!.stop!!.globalId)
        // The suggestion variant gives a suggestion at 61 s instead of a warning.
        assertEquals(Triple(NotificationType.StoppedUsingPublicTransportSuggestion, CheckOutType.AssistLeftStationOnFoot, false),
            run(StoppedUsingPublicTransportSuggestionRule(), 61).summary())
    }
}
