/*
 * Decides, for each tracking event, whether the traveller has drifted from the planned journey
 * and, if so, fetches replacement trips. Default dispatches on the travel mode of the look-up
 * table's current entry to a checker for boarding, alighting or walking. Each checker compares
 * timing or distance against Configuration.Recalc limits and a per-mode Throttle, then calls
 * recalc or a realtime refresh through TripHttpClient. Results come back as RecalcResult: a list
 * of StateChange plus the table they were computed from. Default keeps state between calls (last
 * position, counter, throttle times), so events should be fed to one instance in order.
 */
package navigation

import app.device.DateTime
import app.geo.Coordinate
import app.http2.TripHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import logging.Logger
import model.Journey
import model.Location2
import navigation.LookUpTable.Companion.asLookUpTable
import app.navigation.ProtocolError
import app.navigation.toLocation
import app.navigation.toPlace
import app.navigation.findNearestSegment
import app.navigation.formatTable
import app.navigation.arrivalTime
import app.navigation.getArrivalTime
import app.navigation.getLastPlace
import app.navigation.isRouteValid
import app.navigation.isVehicleExit
import app.navigation.summarizeRoute
import app.tracking.Event
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

interface Recalculation {
    class Default(
        private val config: NavigationManager.Configuration.Recalc,
        private val http: TripHttpClient,
        logger: Logger
    ) : Recalculation {

        private val log = logger.withTag("Recalc")
        /**
         * Minimum gaps between recalculation attempts: 30 s while waiting to board, 120 s while on
         * board and 20 s while walking. Each throttle is shared by every call on this instance.
         */
        private val enterThrottle = Throttle(30.seconds)
        private val exitThrottle = Throttle(120.seconds)
        private val walkThrottle = Throttle(20.seconds)

        /**
         * lastCheck starts one day in the past, so the first isElapsed call passes for any gap
         * under a day. isElapsed does not record anything, so callers must call markChecked
         * themselves.
         */
        data class Throttle(
            private val minElapsedTime: Duration,
            private var lastCheck: DateTime = DateTime().minusSeconds(24 * 60 * 60)
        ) {
            fun isElapsed(now: DateTime): Boolean {
                // The comparison is strict: with a 30 s gap, an event exactly 30 s after the last
                // check is still throttled.
                return now.secondsSince(lastCheck).seconds > minElapsedTime
            }

            fun markChecked(dateTime: DateTime) {
                lastCheck = dateTime
            }
        }

        /**
         * Overwritten by every event that has a location, and set to null when that location has
         * no wgs84. recalcWalkStart uses it as the origin.
         */
        private var lastPosition: Coordinate? = null
        /**
         * Used only to tag the log lines of each recalc call.
         */
        private var recalcCount = 0

        override suspend fun recalculate(
            event: Event,
            lookUpTable: LookUpTable
        ): RecalcResult {
            // Stored before dispatch so that a walk recalculation triggered by this same event
            // starts from this event's position.
            event.location?.let { lastPosition = it.wgs84 }

            // Any other travel mode yields an empty result without contacting the server.
            return when (lookUpTable.current.state) {
                TravelMode.EnterVehicle -> checkEnterVehicle(event, lookUpTable)
                TravelMode.ExitVehicle -> checkExitVehicle(event, lookUpTable)
                TravelMode.Walk -> checkWalk(event, lookUpTable)
                else -> RecalcResult.empty()
            }
        }

        private suspend fun checkEnterVehicle(
            event: Event,
            lookUpTable: LookUpTable
        ): RecalcResult {

            // Both values are required: a missing departure time or event time throws here.
            val journeyStart = lookUpTable.current.departureTime!!
            val now = event.datetime!!
            // abs makes being early and being late count alike. For example, with a 120 s limit
            // and a departure 90 s away from now, the method returns empty.
            val offset = abs(journeyStart.secondsSince(now)).seconds
            if (offset < config.enterVehicleMaxOffset) return RecalcResult.empty()
            // The throttle is consulted only once the offset is exceeded, so small offsets never
            // use up the 30 s window.
            if (!enterThrottle.isElapsed(now)) return RecalcResult.empty()
            enterThrottle.markChecked(now)

            log.debug("EN_V:") {
                "Starting Recalculation. $offset >= ${config.enterVehicleMaxOffset}"
            }

            // Both coroutines run at once on Dispatchers.Default, and coroutineScope returns only
            // after both finish. An exception in either one cancels the other and propagates.
            val (updateConnectionResult, recalcResult) = coroutineScope {
                // Start both requests together, then await them in order.
                val updateRt = async(Dispatchers.Default) { updateJourneyRealtime(lookUpTable) }
                val r = async(Dispatchers.Default) { recalcEnterVehicleStart(lookUpTable) }
                return@coroutineScope updateRt.await() to r.await()
            }

            // On success, the realtime-refreshed state change comes first and is followed by the
            // recalculated alternatives, all tied to the original table.
            updateConnectionResult.onSuccess {
                return RecalcResult(
                    stateChanges = it.stateChanges + recalcResult.stateChanges,
                    previousLookUpTable = lookUpTable
                )
            }.onFailure {
                // A ProtocolError means the refreshed trip was invalid, already ended or changed
                // shape, so only the alternatives are returned. Any other failure discards them
                // and falls through to the empty result.
                if (it is ProtocolError) {
                    // The current trip was rejected: use the recalculated route instead.
                    return recalcResult
                }
            }
            return RecalcResult.empty()
        }

        private suspend fun checkExitVehicle(
            event: Event,
            lookUpTable: LookUpTable
        ): RecalcResult {
            // Only StopFound events matter here, and only the first reported stop is examined.
            if (event.action != Event.Action.StopFound) return RecalcResult.empty()
            val stop = event.stopInfo?.firstOrNull() ?: return RecalcResult.empty()
            // The parent station id is preferred because table entries are matched on stopGid.
            val stopId = stop.parentId ?: stop.stopId
            val now = event.datetime!!

            // A stop that is not in the table is handled as a possible wrong-stop exit.
            val currentRouteStop = lookUpTable.entries.firstOrNull { it.stopGid == stopId }
                ?: return checkExitVehicleWrongStop(lookUpTable, stop, event)

            // The entry's arrival time is the reference for the offset check, despite the variable
            // name.
            val departureTime = currentRouteStop.arrivalTime
                ?: return RecalcResult.empty()
            val offset = abs(departureTime.secondsSince(now)).seconds
            if (offset < config.exitVehicleMaxOffset) return RecalcResult.empty()
            if (!exitThrottle.isElapsed(now)) return RecalcResult.empty()
            exitThrottle.markChecked(now)

            log.debug("EX_V:") {
                "stop_found for ${currentRouteStop.name} is off by over ${config.exitVehicleMaxOffset} minutes."
            }

            // Replans from the stop actually reached to the journey's final destination.
            val currentJourneyDestination = lookUpTable.last
            val from = currentRouteStop.toPlace()
                ?: return RecalcResult.empty()
            val to = currentJourneyDestination.toPlace()
                ?: return RecalcResult.empty()
            return recalc(lookUpTable, from, to)
        }

        /**
         * Handles a detected stop that is not in the table. If the stop lies within
         * exitVehicleMaxDistance of the current leg's path, it returns empty. Otherwise it asks
         * for a trip through that stop and adopts the candidate whose arrival there best matches
         * the event time.
         */
        private suspend fun checkExitVehicleWrongStop(
            lookUpTable: LookUpTable,
            stop: Event.StopInfo,
            event: Event
        ): RecalcResult {
            val firstOfCurrentJourney = lookUpTable.findFirstOf(lookUpTable.current)
            val currentDestination = lookUpTable.last
            val location = stop.coordinate ?: return RecalcResult.empty()
            val distance = lookUpTable.current.coords
                ?.findNearestSegment(location)?.distance ?: return RecalcResult.empty()
            if (distance <= config.exitVehicleMaxDistance)
                return RecalcResult.empty()

            log.debug("EX_V:") {
                "stop '${stop.parentName ?: stop.name} is not on current route and off by more than ${config.exitVehicleMaxDistance} meters. Attempting recalculation."
            }
            // Three via-points: the first stop of the current journey, the detected stop and the
            // final destination. This forces the result to pass through where the traveller
            // actually is.
            val tripResult = http.tripRequest {
                val firstStop = Location2(
                    id = firstOfCurrentJourney.stopGid,
                    name = firstOfCurrentJourney.name,
                    type = Location2.PlaceType.STOP.lowercaseName
                )
                val earlierStop = Location2(
                    id = stop.parentId ?: stop.stopId,
                    name = stop.parentName ?: stop.name,
                    type = Location2.PlaceType.STOP.lowercaseName
                )
                // The destination falls back to efaId and uses type ANY, because the final place
                // need not be a stop.
                val lastStop = Location2(
                    id = currentDestination.stopGid ?: currentDestination.efaId,
                    name = currentDestination.name,
                    type = Location2.PlaceType.ANY.lowercaseName
                )
                stops = listOf(firstStop, earlierStop, lastStop)
                // The search starts 120 s before the first stop's actual departure, or its planned
                // one if there is no actual. It is null if neither is known.
                originalInitialDate = (firstOfCurrentJourney.actualDepartureTime
                    ?: firstOfCurrentJourney.departureTime)?.minusSeconds(120)

            }.onFailure {
                log.error(it) { "TripRequest failed" }
                return RecalcResult.empty()
            }
            // A successful response carrying no value also ends here with an empty result.
            val trips = tripResult.getOrNull() ?: run {
                log.debug("EX_V") {
                    "No matching trip found."
                }
                return RecalcResult.empty()
            }

            val lookUpTables = trips.map { it.asLookUpTable() }

            // Absolute seconds between the event time and the candidate's arrival at
            // stop.parentId. For example, an event at 1000 and an arrival at 940 give a gap of 60.
            // Candidates lacking that stop get Double.MAX_VALUE, so they rank last.
            fun LookUpTable.gap(): Double {
                val arrivalTime = entries.firstOrNull { it.stopGid == stop.parentId }
                    ?.arrivalTime?.epochSeconds?.toDouble() ?: Double.MAX_VALUE
                val a = event.datetime!!.epochSeconds.toDouble()
                return abs(a - arrivalTime)
            }


            log.debug("EX_V") {
                "Found trips:\n${lookUpTables.joinToString("\n") { it.formatTable() }}"
            }

            // minByOrNull picks the smallest gap. If the winner lacks the stop, indexOfFirst
            // yields -1 and the result is empty.
            val closest = lookUpTables.minByOrNull { it.gap() } ?: return RecalcResult.empty()
            val arrivalIndex = closest.entries
                .indexOfFirst { it.stopGid == stop.parentId }
                .takeIf { it >= 0 } ?: return RecalcResult.empty()
            val arrivalEntry = closest.entries[arrivalIndex]
            // When the matched entry is where the traveller leaves a vehicle, the new state starts
            // at the entry after it. Otherwise it starts at the matched entry.
            val nextEntry = if (closest.isVehicleExit(arrivalEntry))
                closest.entries[arrivalIndex + 1]
            else arrivalEntry
            // A single state change is returned, with a null departure time.
            return RecalcResult(
                listOf(
                    closest.asStateChange(
                        null,
                        nextEntry
                    )
                ),
                lookUpTable
            )
        }

        private suspend fun checkWalk(
            event: Event,
            lookUpTable: LookUpTable
        ): RecalcResult {
            val location = event.location ?: return RecalcResult.empty()
            val coord = location.wgs84 ?: return RecalcResult.empty()
            // Fixes whose accuracy value exceeds walkMaxAccuracy, or that have no accuracy, are
            // ignored.
            val accuracy = location.accuracy
                ?.takeIf { it <= config.walkMaxAccuracy } ?: return RecalcResult.empty()
            val e = lookUpTable.current
            val trip = e.coords ?: return RecalcResult.empty()
            if (e.mot == 99) return RecalcResult.empty()

            // Distance to the nearest segment of the current entry's path. Below walkMaxDistance
            // the traveller counts as on route.
            val segment = trip.findNearestSegment(coord)
            if (segment.distance < config.walkMaxDistance) return RecalcResult.empty()
            val now = event.datetime!!
            if (!walkThrottle.isElapsed(now)) return RecalcResult.empty()
            walkThrottle.markChecked(now)

            log.debug("W:") {
                "Max distance to route exceeded: ${segment.distance.roundToInt()}m > ${
                    config.walkMaxDistance.roundToInt()
                }m"
            }
            return recalcWalkStart(lookUpTable)
        }

        /**
         * Called without an event, so there are no offset, distance or throttle checks. Only
         * boarding and walking states are replanned.
         */
        override suspend fun recalculateAtStart(
            lookUpTable: LookUpTable
        ): RecalcResult {
            return when (lookUpTable.current.state) {
                TravelMode.EnterVehicle -> recalcEnterVehicleStart(lookUpTable)
                TravelMode.Walk -> recalcWalkStart(lookUpTable)
                else -> RecalcResult.empty()
            }
        }

        private suspend fun recalc(
            lookUpTable: LookUpTable,
            from: Location2,
            to: Location2
        ): RecalcResult {
            recalcCount++
            val prefix = "($recalcCount):"
            log.debug(prefix) { "Recalculating from '${from.id}' to '${to.id}" }
            val result = http.tripRequest {
                stops = listOf(from, to)
                // Up to 20 alternatives, searched from 120 s before now.
                alternatives = 20
                originalInitialDate = DateTime().minusSeconds(120)
                immediateStart = true
            }

            // A failed request is logged and yields empty. A null or empty trip list also yields
            // empty.
            result.onFailure {
                log.warn { "TripRequest failed: $it" }
                return RecalcResult.empty()
            }

            val trips = result.getOrNull().let {
                if (it == null || it.isEmpty()) {
                    log.debug(prefix) { "No trips found" }
                    return RecalcResult.empty()
                }
                return@let it
            }

            log.debug(prefix) {
                "Found trips:\n${
                    trips.joinToString("\n", transform = ::summarizeRoute)
                }"
            }

            val now = DateTime()
            // Trips are ordered by how far their first departure lies from now, in either
            // direction. For example, one leaving 300 s ago ranks after one leaving in 180 s.
            val sortedTrips = trips
                .map { it.asLookUpTable() }
                .sortedBy { abs(it.entries.first().departureTime!!.secondsSince(now)) }
                .filter {
                    // When we are already in the vehicle we don't want alternative trips that are not
                    // directly continuing the current trip.
                    !(lookUpTable.current.state == TravelMode.ExitVehicle
                            && it.entries.first().state != TravelMode.EnterVehicle)
                }
                .map { lookUp ->
                    if (lookUpTable.current.state == TravelMode.ExitVehicle
                        && lookUp.entries.first().state == TravelMode.EnterVehicle) {
                        // While on board, each alternative must start by boarding. The stop at
                        // index 0 of the current leg's stop sequence is prepended to that first
                        // leg so the new table begins where the traveller boarded. The state
                        // change then targets entries[1] and keeps the old table's first departure
                        // time.
                        val stopGid = lookUpTable.journey.legs!![lookUpTable.current.ptIndex]
                            .stopSequence!![0]
                        val prependedLookUp = lookUp.journey.copy(
                            legs = lookUp.journey.legs!!.toMutableList().apply {
                                set(0, get(0).let {
                                    it.copy(
                                        origin = stopGid,
                                        stopSequence = listOf(stopGid) + it.stopSequence!!
                                    )
                                })
                            }
                        ).asLookUpTable()
                        prependedLookUp.asStateChange(
                            lookUpTable.entries.first().departureTime,
                            prependedLookUp.entries[1]
                        )
                    } else {
                        // Otherwise the alternative is adopted from its first entry with its own
                        // departure time.
                        lookUp.asStateChange(lookUp.entries.first().departureTime, lookUp.entries.first())
                    }
                }
            return RecalcResult(sortedTrips, lookUpTable)
        }

        private suspend fun recalcEnterVehicleStart(
            lookUpTable: LookUpTable
        ): RecalcResult {

            // Replans from the current entry's place to the final place, and returns empty if
            // either cannot be converted.
            val from = lookUpTable.current.toPlace()
                ?: return RecalcResult.empty()
            val to = lookUpTable.last.toPlace()
                ?: return RecalcResult.empty()
            return recalc(lookUpTable, from, to)
        }

        private suspend fun recalcWalkStart(
            lookUpTable: LookUpTable
        ): RecalcResult {
            // Returns empty until some event has provided a position.
            val location = lastPosition ?: return RecalcResult.empty()
            val from = location.toLocation()
                ?: return RecalcResult.empty()
            val to = lookUpTable.last.toPlace()
                ?: return RecalcResult.empty()
            return recalc(lookUpTable, from, to)
        }

        // Fetches realtime data for the current journey and rebuilds the look-up table from it.
        private suspend fun updateJourneyRealtime(
            lookUpTable: LookUpTable
        ): Result<RecalcResult> {
            // Any ProtocolError thrown inside mapCatching becomes a failed Result, which
            // checkEnterVehicle reads as a rejected trip.
            return http.updateRealtimeForTrip(lookUpTable.journey).mapCatching { fetchedJourney ->
                log.debug("REALTIME:") {
                    "trip: ${summarizeRoute(fetchedJourney)}"
                }
                val lastStop = fetchedJourney.getLastPlace() ?: throw ProtocolError()
                val arrivalTime = lastStop.getArrivalTime() ?: throw ProtocolError()
                // A trip counts as over once its last arrival plus 120 s is earlier than now.
                if (!fetchedJourney.isRouteValid() || arrivalTime.plusSeconds(120) < DateTime()) {
                    log.debug("REALTIME:") { "Trip no longer possible." }
                    // current journey is no longer valid.
                    throw ProtocolError()
                }
                val result = fetchedJourney.asLookUpTable()
                // Old values are copied by index below, so a changed entry count cannot be merged.
                if (result.entries.size != lookUpTable.entries.size)
                    throw ProtocolError()
                // We try to keep the old information
                val entries = result.entries.mapIndexed { i, it ->
                    val old = lookUpTable.entries[i]
                    // Progress and measured data are kept from the old table, while schedule and
                    // realtime fields come from the fetched trip.
                    it.copy(
                        completed = old.completed,
                        actualDepartureTime = old.actualDepartureTime,
                        measuredElevation = old.measuredElevation
                    )
                }
                val newResult = result.copy(entries = entries)
                // A single state change positioned at the refreshed table's current entry.
                RecalcResult(
                    stateChanges = listOf(
                        StateChange(
                            state = newResult.current.state,
                            ptIndex = newResult.current.ptIndex,
                            index = newResult.current.index,
                            journey = newResult.journey,
                            lookUpTable = newResult,
                        )
                    ),
                    previousLookUpTable = lookUpTable
                )
            }
        }
    }

    /**
     * Disables recalculation: both methods return the shared empty result.
     */
    object NoOp : Recalculation {
        override suspend fun recalculate(
            event: Event,
            lookUpTable: LookUpTable
        ): RecalcResult {
            return RecalcResult.empty()
        }

        override suspend fun recalculateAtStart(
            lookUpTable: LookUpTable
        ): RecalcResult {
            return RecalcResult.empty()
        }
    }

    /**
     * previousLookUpTable is the table the state changes were computed against, so callers can
     * tell whether it is still current.
     */
    data class RecalcResult(
        val stateChanges: List<StateChange>,
        val previousLookUpTable: LookUpTable
    ) {
        /**
         * Emptiness depends only on stateChanges, not on the table.
         */
        fun isEmpty(): Boolean = stateChanges.isEmpty()

        companion object {
            // A single shared instance paired with LookUpTable.empty.
            private val EMPTY = RecalcResult(emptyList(), LookUpTable.empty)

            fun empty(): RecalcResult {
                return EMPTY
            }
        }
    }

    /**
     * Checks one tracking event against the current table and returns replacement state changes,
     * or an empty result when nothing needs to change.
     */
    suspend fun recalculate(
        event: Event,
        lookUpTable: LookUpTable
    ): RecalcResult

    /**
     * Replans immediately from the table's current state, without an event.
     */
    suspend fun recalculateAtStart(
        lookUpTable: LookUpTable
    ): RecalcResult
}
