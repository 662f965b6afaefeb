/*
 * Represents a delivery-type option of a product: a list of allowed delivery types plus a mutable
 * current choice, set through an untyped setter and readable as actualItem.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.DeliveryType

@Serializable
@SerialName("net.belteria.ticketing.DeliveryTypeProductOption")
data class DeliveryTypeProductOption(
    override val optionKey: String = "DeliveryType",
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val availableData: List<DeliveryType>,
    override val initialData: DeliveryType? = null,
    override var actualData: DeliveryType? = null
) : ProductOption {
    override fun setActualData(value: Any?) {
        // A null value clears the choice; a non-null value that is not a DeliveryType throws
        // ClassCastException.
        actualData = value as DeliveryType?
    }

    val actualItem: DeliveryType?
        get() = actualData
}
