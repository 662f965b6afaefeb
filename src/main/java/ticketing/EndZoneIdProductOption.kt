/*
 * Serializable end-zone option of a product. The SerialName fixes its type name in polymorphic
 * JSON, and isEnabled, actualData and availableZones stay mutable after creation.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.EndZoneIdProductOption")
data class EndZoneIdProductOption(
    override val optionKey: String = "EndZoneId",
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: String? = null,
    override var actualData: String? = null,
    var availableZones: List<String>? = null,
) : ProductOption {
    override fun setActualData(value: Any?) {
        // Null clears the zone; a non-null value that is not a String throws ClassCastException.
        actualData = value as String?
    }

    /** The zone as stored, "name;areaId". */
    val selectedValue: String?
        get() = actualData
}
