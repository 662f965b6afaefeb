package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.DeliveryType

/**
 * The serialized type name comes from SerialName, not this class's name; changing it stops reading
 * earlier encoded data.
 */
@Serializable
@SerialName("net.belteria.ticketing.DeliveryTypeProductOption")
data class DeliveryTypeProductOption(
    private val optionKey: String = "DeliveryType",
    private val optionSubType: String = "",
    private val isVisible: Boolean = true,
    private val isFixed: Boolean = false,
    private val isOptional: Boolean = false,
    private var isEnabled: Boolean = true,
    private val availableData: List<DeliveryType>,
    private val initialData: DeliveryType? = null,
    private var actualData: DeliveryType? = null
) : ProductOption2 {
    override fun getActualData(): Any? = actualData
    override fun setActualData(value: Any?) {
        // Null clears the selection; any value that is not a DeliveryType throws
        // ClassCastException here instead of being stored.
        actualData = value as DeliveryType?
    }

    override fun getInitialData(): Any? = initialData
    override fun getOptionKey(): String = optionKey
    override fun getOptionSubType(): String = optionSubType
    fun isVisible(): Boolean = isVisible
    override fun isFixed(): Boolean = isFixed
    override fun isOptional(): Boolean = isOptional
    fun isEnabled(): Boolean = isEnabled
    override fun setEnabled(enabled: Boolean) {
        this.isEnabled = enabled
    }

    fun getActualItem(): DeliveryType? = actualData
    fun getAvailableData(): List<DeliveryType> = availableData
}
