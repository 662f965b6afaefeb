/*
 * Serializable product option holding a target zone id string and an optional list of available
 * zones.
 */
package ticketing

import kotlinx.serialization.Serializable

/**
 * [ProductOption] for a target zone id
 *
 * @property availableZones zones available for this option
 */
@Serializable
data class TargetZoneIdProductOption(
    override val optionKey: String = "TargetZoneId",
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: String? = null,
    override var actualData: String? = null,
    var availableZones: List<String>? = null
) : ProductOption {
    override fun setActualData(value: Any?) {
        // A null value clears actualData; any non-null value that is not a String throws
        // ClassCastException.
        actualData = value as String?
    }

    /**
     * Getter with no backing field, so it just returns actualData.
     */
    val actualString: String?
        get() = actualData
}
