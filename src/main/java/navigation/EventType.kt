package navigation

import app.navigation.StateSerializer
import kotlinx.serialization.Serializable

/**
 * Encoded and decoded through StateSerializer instead of the default enum-name form.
 */
@Serializable(with = StateSerializer::class)
enum class EventType(val code: String) {
    Walk("W_"),
    EnterVehicle("EN_V"),
    ExitVehicle("EX_V"),
    DestinationReached("DR")
}

/** The name the behaviors and planners switch on. */
typealias TravelMode = EventType
