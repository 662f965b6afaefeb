/*
 * Describes a serializable product option for an area choice, whose selected value is kept as a
 * nullable string in actualData and can be replaced through setActualData.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.AreaChoiceProductOption")
data class AreaChoiceProductOption(
    override val optionKey: String = "AreaChoice",
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: String? = null,
    override var actualData: String? = null,
) : ProductOption {
    override fun setActualData(value: Any?) {
        // The nullable cast accepts null or any String; any other value type throws a
        // ClassCastException.
        actualData = value as String?
    }
}
