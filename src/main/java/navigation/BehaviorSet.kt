package navigation

import app.device.DateTime
import app.tracking.Event
import logging.Logger

/**
 * Holds one behavior per TravelMode and sends each call to the behavior matching a table's current
 * state.
 */
public class BehaviorSet(
        walkBehavior: Behavior,
        enterVehicleBehavior: Behavior,
        exitVehicleBehavior: Behavior,
        destinationReachedBehavior: Behavior,
       ) {
    companion object {
        /**
         * Arguments follow the constructor order: walk, enter, exit, destination reached.
         */
        fun create(logger: Logger) : BehaviorSet {
            return BehaviorSet(
                    WalkRoutePlanner(logger),
                    EnterVehicleBehavior(logger),
                    RouteCalculator(logger),
                    DestinationReachedBehavior(logger)
            )
        }
    }

    private val walkBehavior: Behavior = walkBehavior
    private val enterVehicleBehavior: Behavior = enterVehicleBehavior
    private val exitVehicleBehavior: Behavior = exitVehicleBehavior
    private val destinationReachedBehavior: Behavior = destinationReachedBehavior

    public fun getActions(lookUpTable: LookUpTable) : List<Action>
    {
        // This when has no else, so adding a TravelMode stops compilation here until it is mapped
        // to a behavior.
        val behavior = when ( lookUpTable.current.state ) {
            EventType.Walk -> walkBehavior
            EventType.EnterVehicle -> enterVehicleBehavior
            EventType.ExitVehicle -> exitVehicleBehavior
            EventType.DestinationReached -> destinationReachedBehavior
        }
        return behavior.actions
    }

    /**
     * Every behavior is notified, not only the one for the current state.
     */
    public fun notifyLookUpTableChanged(lookUpTable: LookUpTable)
    {
        walkBehavior.onLookUpTableChanged(lookUpTable)
        enterVehicleBehavior.onLookUpTableChanged(lookUpTable)
        exitVehicleBehavior.onLookUpTableChanged(lookUpTable)
        destinationReachedBehavior.onLookUpTableChanged(lookUpTable)
    }

    /**
     * All four behaviors see every event, so each keeps its own state (such as vehicles) current.
     * Only the result for the last table's state is returned. lookUpTables must not be empty, or
     * last() throws.
     */
    public fun handleEvent(lookUpTables: List<LookUpTable>, now: DateTime, event: Event): StateChange? {
        val result_walk = walkBehavior.handleEvent(lookUpTables, now, event)
        val result_vehicle = enterVehicleBehavior.handleEvent(lookUpTables, now, event)
        val result_exit_vehicle = exitVehicleBehavior.handleEvent(lookUpTables, now, event)
        val result_destination_reached = destinationReachedBehavior.handleEvent(lookUpTables, now, event)
        val activityType = lookUpTables.last().current.state

        return when ( activityType )
        {
            EventType.Walk -> result_walk
            EventType.EnterVehicle -> result_vehicle
            EventType.ExitVehicle -> result_exit_vehicle
            EventType.DestinationReached -> result_destination_reached
        }
    }

    public fun handleLookUpTableEvent(lookUpTable: LookUpTable, now: DateTime, event: Event): StateChange? {
        // With a single table, last() takes its state.
        return handleEvent(listOf(lookUpTable), now, event)
    }
}
