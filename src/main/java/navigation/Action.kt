/*
 * Describes a user action as a type plus an optional line name, serialized under fixed names that
 * stay the same even if the Kotlin class moves.
 */
package navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.navigation.Action")
public data class Action(val type: Type, val lineName: String? = null){
    /** The name most callers give the type. */
    public typealias ActionType = Type

    /**
     * The set of action kinds; EnterVehicleBehavior offers four of them.
     */
    @Serializable
    @SerialName("net.belteria.navigation.Action.Type")
    public enum class Type{
        AlreadyOnVehicle,
        VehicleLost,
        RecalculateFromCurrentLocation,
        InitiateTrip,
        DestinationArrived,
        NextEntry,
        Stop,
        VehicleRequestStop,
        VehicleRequestService,
        VehicleRequestDoorSignal,
    }
}
