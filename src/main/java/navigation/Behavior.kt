package navigation

import app.device.DateTime
import app.tracking.Event
import logging.Logger

/**
 * Represents an activity of the user
 */
public sealed class Behavior(
        logger: Logger ) {

    // The logger object used to log information about the routing
    protected val logger: Logger = logger.withName(this::class.simpleName?:"")

    // The vehicles reported by the last vehicle update event
    protected var vehicles : List<Event.VehicleInfo> = listOf()
        /**
         * Only handleEvent replaces this, on each VehicleUpdate; subclasses can read it but not
         * set it.
         */
        private set

    // Event handler methods
    public open fun onLookUpTableChanged(
            lookUpTable: LookUpTable) {

    }

    /**
     * By default handlers ignore the event and return null, meaning no result.
     */
    public open fun onLocationUpdate(
            lookUpTables: List<LookUpTable>,
            dateTime: DateTime,
            location: Event.Location): StateChange? {
        return null
    }

    public open fun onAltitudeUpdate(
            lookUpTables: List<LookUpTable>,
            dateTime: DateTime,
            altitude: Event.Altitude): StateChange? {
        return null
    }

    public open fun onStopFound(
            lookUpTables: List<LookUpTable>,
            dateTime: DateTime,
            stopInfo: List<Event.StopInfo>): StateChange? {
        return null
    }

    public open fun onStopLost(
            lookUpTables: List<LookUpTable>,
            dateTime: DateTime,
            stopInfo: List<Event.StopInfo>): StateChange? {
        return null
    }

    public open val actions: List<Action>
        get(){ return listOf()}

    /**
     * Dispatches one event by its action. Each handled action needs its matching payload to be
     * non-null, or the !! throws. Unlisted actions return null.
     */
    public fun handleEvent(lookUpTables: List<LookUpTable>, dateTime: DateTime, event: Event): StateChange? {
        return when ( event.action ) {
            Event.Action.StopFound,
            Event.Action.StopUpdate -> {
                // This case passes the caller's dateTime, while the other cases pass the event's
                // own datetime.
                return this.onStopFound(lookUpTables, dateTime, event.stopInfo!!)
            }
            Event.Action.StopLost -> {
                return this.onStopLost(lookUpTables, event.datetime!!, event.stopInfo!!)
            }
            Event.Action.LocationUpdate -> {
                return this.onLocationUpdate(lookUpTables, event.datetime!!, event.location!!)
            }
            Event.Action.AltitudeUpdate -> {
                return this.onAltitudeUpdate(lookUpTables, event.datetime!!, event.altitude!!)
            }
            Event.Action.VehicleUpdate -> {
                // A missing vehicle list clears the previous vehicles instead of keeping them.
                this.vehicles = event.vehicleInfo ?: listOf()
                return null
            }
            else -> null
        }
    }
}
