/*
 * Decides which exit-vehicle stop has been reached when stop information arrives, and moves on
 * when that stop is lost. onStopFound acts only while the first table is in ExitVehicle mode. It
 * first looks for pending exit entries whose stop appears in the event and whose table line
 * matches a known vehicle. If none qualifies, it falls back to exit entries matched by stop alone
 * and picks the one whose arrival time is closest to now. When the chosen entry is a vehicle exit,
 * the table is advanced past it; onStopLost moves the first table to the entry after the lost exit
 * stop.
 */
package navigation

import app.device.DateTime
import app.navigation.formatTableRow
import app.navigation.hasEventWithName
import app.navigation.hasPlaceWithGlobalId
import app.navigation.idsMatch
import app.navigation.isVehicleExit
import app.tracking.Event
import logging.Logger
import kotlin.math.abs

class RouteCalculator(logger: Logger) : Behavior(logger) {
    override val actions: List<Action> = listOf(
        Action(Action.ActionType.DestinationArrived),
        Action(Action.ActionType.Stop)
    )

    override fun onStopFound(
        lookUpTables: List<LookUpTable>,
        dateTime: DateTime,
        stopInfo: List<Event.StopInfo>
    ) : StateChange? {
        val mode = lookUpTables.first().current.state
        if (mode != TravelMode.ExitVehicle) {
            return null
        }
        // vehicles comes from Behavior; any vehicle without a vehicleId is dropped.
        val vehicleIds = vehicles.mapNotNull { it.vehicleId }
        logger.debugTagged("onStopFound") {
            "Calculating with vehicles: $vehicleIds"
        }
        var stateChange: StateChange? = null
        if (vehicleIds.isNotEmpty()) {
            val all = lookUpTables.filter { it.current.state == TravelMode.ExitVehicle }
            // Each ExitVehicle table contributes at most its first pending exit entry whose stop
            // is in the event and whose table lineId matches one of the vehicle ids.
            val matching = all.mapNotNull { t ->
                val c = t.current.lineId
                val entry = t.entries.firstOrNull {
                    !it.isCompleted && it.state == TravelMode.ExitVehicle
                            && hasEventWithName(stopInfo, it.stopGid)
                            && c != null && vehicleIds.any{ idsMatch(it,c)}
                }
                if (entry != null) Pair(t, entry) else null
            }
            logger.debugTagged("onStopFound") {
                "Matches: ${matching.joinToString(separator = "\n") {
                    it.second.formatTableRow()
                }}"
            }
            // A single match is used directly. With several matches, entries that have no arrival
            // time are ignored and the rest are ranked by absolute distance from now, so an
            // arrival 10 s ago beats one 30 s ahead. If none has an arrival time, the result stays
            // null.
            stateChange = when {
                matching.size == 1 -> matching[0].first.create(
                    dateTime,
                    matching[0].second
                )

                matching.size > 1 -> {
                    val entry = matching.filter { it.second.arrivalTime != null }.minByOrNull {
                        abs(dateTime.secondsSince(it.second.arrivalTime!!))
                    }
                    entry?.first?.create(dateTime, entry.second)
                }

                else -> null
            }
        }
        // Without a vehicle match, take the exit stop whose arrival time is closest to now
        if (stateChange == null) {
            val all = lookUpTables.filter { it.current.state == TravelMode.ExitVehicle }
            val matching = all.mapNotNull { t ->
                val entry = t.entries.firstOrNull {
                    !it.isCompleted && it.state == TravelMode.ExitVehicle
                            && hasEventWithName(stopInfo, it.stopGid)
                }
                if (entry != null) Pair(t, entry) else null
            }
            val entry = matching.filter { it.second.arrivalTime != null}.minByOrNull { abs(dateTime.secondsSince(it.second.arrivalTime!!)) }
            // If no stop-only match has an arrival time either, no state change is reported.
            entry ?: return null
            stateChange = entry.first.create(dateTime, entry.second)
        }
        val table = stateChange.lookUpTable
        // A vehicle exit is advanced in its table instead of returning the plain change. When the
        // next entry is DestinationReached, the advance gets a not-before time 15 seconds after
        // now; otherwise that time is null.
        if (table.isVehicleExit(table.current)) {
            val notBefore = if(table.nextEntry?.state == EventType.DestinationReached){
                dateTime.plusSeconds(15)
            } else {
                null
            }
            return table.advanceTo(dateTime, table.findFirstAtOrAfter(table.current),notBefore)
        }
        return stateChange
    }

    override fun onStopLost(
        lookUpTables: List<LookUpTable>,
        dateTime: DateTime,
        stopInfo: List<Event.StopInfo>
    ) : StateChange? {
        // Only the first table is examined here, unlike onStopFound, which searches every
        // ExitVehicle table.
        val table = lookUpTables.first()
        val mode = table.current.state
        if(mode != TravelMode.ExitVehicle){
            return null
        }
        // Looks for the first uncompleted exit entry whose stop appears in the lost stop info; if
        // there is none, no change is reported.
        val nextEntry = table.entries.firstOrNull {
            !it.completed && it.state == EventType.ExitVehicle && hasPlaceWithGlobalId(stopInfo, it.stopGid)
        }
        nextEntry?: return null
        // The change targets the entry after that exit, not the exit itself.
        val next = table.nextOf(nextEntry)
        val change = table.create(dateTime, next)
        return change
    }
}
