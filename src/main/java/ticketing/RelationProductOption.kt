/*
 * A product option whose value is a selected ProductInstance. By default it is a visible,
 * required, enabled "RelationId" option that is not fixed. It also carries a price level and the
 * instances to choose from.
 */
package ticketing

import ticketing.data.ProductInstance
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.example.ticketing.RelationIdProductInstanceProductionOption")
data class RelationProductOption(
    override val optionKey: String = "RelationId",
    override val optionSubType: String = "ProductInstance",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: ProductInstance? = null,
    override var actualData: ProductInstance? = null,
    var priceLevel: String = "",
    var availableDataList: List<ProductInstance> = listOf()
) : ProductOption {
    override fun setActualData(value: Any?) {
        // The cast throws ClassCastException for a non-null value that is not a ProductInstance,
        // while null clears the selection.
        actualData = value as ProductInstance?
    }

    val typedActualData: ProductInstance?
        get() = actualData

    /**
     * Uses the serial name instead of the class name and lists every constructor property.
     */
    override fun toString(): String =
        "RelationIdProductInstanceProductionOption(optionKey=$optionKey, optionSubType=$optionSubType, isFixed=$isFixed, isVisible=$isVisible, isOptional=$isOptional, isEnabled=$isEnabled, initialData=$initialData, actualData=$actualData, priceLevel=$priceLevel, availableDataList=$availableDataList)"

}
