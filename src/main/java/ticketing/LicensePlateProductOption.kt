/*
 * Holds a license plate as a plain string product option. Its defaults make it visible, editable,
 * required and enabled, and @SerialName fixes the type name written during serialization.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.LicensePlateProductOption")
data class LicensePlateProductOption(
    override val optionKey: String = "LicensePlate",
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: String? = null,
    override var actualData: String? = null
) : ProductOption {
    override fun setActualData(value: Any?) {
        // Accepts only a String or null; any other value type throws ClassCastException.
        actualData = value as String?
    }
}
