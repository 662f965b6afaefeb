package navigation

import app.device.DateTime
import app.navigation.formatTableRow
import app.navigation.hasPlaceWithGlobalId
import app.navigation.matchesStopId
import app.navigation.isVehicleExit
import app.tracking.Event
import logging.Logger
import kotlin.math.abs

public class EnterVehicleBehavior(
        logger: Logger ): Behavior(logger)
{
    // Picks the waiting route whose open exit entry matches a found stop, preferring the arrival closest to now
    public override fun onStopFound(lookUpTables: List<LookUpTable>, dateTime: DateTime, stopInfo: List<Event.StopInfo>) : StateChange? {
        // Keeps only boarding tables, each paired with its first uncompleted exit entry whose stop
        // was found.
        val candidates = lookUpTables
                .filter { it.current.state==EventType.EnterVehicle }
                .mapNotNull {
                    val exitStop = it.entries.firstOrNull { entry -> !entry.completed && entry.state==EventType.ExitVehicle && hasPlaceWithGlobalId(stopInfo, entry.stopGid) }
                    if (exitStop!=null){
                        Pair(it,exitStop)
                    }else{
                        null
                    }
                }

        // Entries without an arrival time are skipped. With arrivals 30 s ago and 120 s ahead, the
        // 30 s one wins. With no candidate, nothing advances.
        val nextRoute = candidates
                .filter { it.second.arrivalTime != null}
                .minByOrNull { Math.abs(dateTime.secondsSince(it.second.arrivalTime!!)) }
            ?: return null

        // If isVehicleExit holds, findFirstAtOrAfter picks the target entry; otherwise the matched
        // exit entry is used.
        val proposedEntry = if ((nextRoute.first.isVehicleExit(nextRoute.second))) {
            nextRoute.first.findFirstAtOrAfter(nextRoute.second)
        } else {
            nextRoute.second
        }

        return nextRoute.first.advanceTo(dateTime, proposedEntry)
    }

    public override fun onStopLost(lookUpTables: List<LookUpTable>, dateTime: DateTime, stopInfo: List<Event.StopInfo>) : StateChange? {
        // Acts only while the last table's current state is EnterVehicle.
        if ( lookUpTables.last().current.state != EventType.EnterVehicle) return null

        val vehicleNames = this.vehicles.mapNotNull { it.vehicleId }

        this.logger.debug("onStopLost") { "Calculating with vehicles: ${vehicleNames.toString()}" }

        // With reported vehicles, first try tables whose current stop was lost and whose line
        // matches a vehicle id. If none match, choose by timing alone.
        if ( vehicleNames.isNotEmpty() ) {
            val matchingVehicles = lookUpTables
                    .filter { it.current.state==EventType.EnterVehicle && hasPlaceWithGlobalId(stopInfo, it.current.stopGid) }
                    .filter{ val lineId = it.current.lineId; lineId!=null && vehicleNames.any { vehicle -> vehicle.matchesStopId(lineId) } }

            this.logger.debug("onStopLost") { "Matches: " + matchingVehicles.joinToString("\n") { it.current.formatTableRow() } }
            if (matchingVehicles.size == 1) {
                val view = matchingVehicles.last()
                // A matched table must have a nextEntry, or the !! throws.
                return view.advanceTo(dateTime, view.nextEntry!!)
            }else if (matchingVehicles.size > 1) {
                // take the vehicle whose departure is closest to now
                val view = matchingVehicles.minBy { Math.abs(dateTime.secondsSince(it.current.departureTime!!)) }
                return view.advanceTo(dateTime, view.nextEntry!!)
            }
        }

        // take the last candidate if it departs within a minute, else the one departing closest to now
        val candidates = lookUpTables.filter { it.current.state == EventType.EnterVehicle && hasPlaceWithGlobalId(stopInfo, it.current.stopGid) }
        // Every candidate needs a departureTime, or the !! throws.
        val sortedByTimeToDeparture = candidates.map { Pair(abs( dateTime.secondsSince(it.current.departureTime!!) ), it) }
        if (sortedByTimeToDeparture.isEmpty()) return null
        // With gaps of 300 s and 45 s, the last candidate (45 s) is taken. If the last gap were 90
        // s, the 45 s candidate would win as the smallest.
        val timeToDeparture = if (sortedByTimeToDeparture.last().first < 60 ) sortedByTimeToDeparture.last().second else sortedByTimeToDeparture.minBy{ x -> x.first }.second

        return timeToDeparture.advanceTo( dateTime, timeToDeparture.nextEntry!! )
    }

    /**
     * BehaviorSet.getActions returns these for tables in the EnterVehicle state.
     */
    override val actions: List<Action>
        get() =
            listOf(
                Action(Action.Type.AlreadyOnVehicle),
                Action(Action.Type.VehicleLost),
                Action(Action.Type.DestinationArrived),
                Action(Action.Type.Stop))
}
