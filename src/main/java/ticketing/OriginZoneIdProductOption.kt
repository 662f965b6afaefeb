/*
 * Holds an origin zone id as a ProductOption variant, chosen from availableZones. Its description
 * is "OriginZoneId". Unlike the municipality option, the list of choices defaults to null, not
 * empty, so readers see both cases.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.OriginZoneIdProductOption")
data class OriginZoneIdProductOption(
    override val optionKey: String = "OriginZoneId",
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
        actualData = value as String?
    }

    /**
     * Gives the same value as actualData, typed as String?.
     */
    val actualDataValue: String?
        get() = actualData
}
