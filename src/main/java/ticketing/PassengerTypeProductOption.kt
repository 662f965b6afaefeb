/*
 * Describes a serializable passenger-type option: availableTypes lists the offered values, while
 * actualData holds the current value, which setActualData replaces.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.example.ticketing.PassengerTypeProductOption")
data class PassengerTypeProductOption(
    override val optionKey: String = "PassengerType",
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val availableTypes: List<String>,
    override val initialData: String? = null,
    override var actualData: String? = null
) : ProductOption {

    override fun setActualData(actualData: Any?) {
        // The cast accepts null or a String; any other type throws ClassCastException and leaves
        // actualData unchanged.
        this.actualData = actualData as String?
    }

    val actualDataString: String?
        get() = actualData

}
