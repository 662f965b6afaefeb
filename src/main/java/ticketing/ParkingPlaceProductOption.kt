/*
 * Holds a parking place as a ProductOption variant. availableParkingPlaces lists the choices and
 * actualData the chosen one; its description is "ParkingPlace".
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.ParkingPlaceProductOption")
data class ParkingPlaceProductOption(
    override val optionKey: String = "ParkingPlace",
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: String? = null,
    override var actualData: String? = null,
    val availableParkingPlaces: List<String> = emptyList(),
) : ProductOption {
    override fun setActualData(value: Any?) {
        // The value is stored as given, with no check here that it is one of
        // availableParkingPlaces. That list is a val, so it is fixed once the option is built.
        actualData = value as String?
    }
}
