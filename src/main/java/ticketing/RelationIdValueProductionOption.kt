/*
 * Holds one selectable RelationArea option for a product, with a fixed initial value, a mutable
 * current value and the areas that can be chosen; setActualData takes untyped input and the
 * getters return it typed.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.RelationArea

@Serializable
@SerialName("net.belteria.ticketing.RelationIdValueProductionOption")
data class RelationIdValueProductionOption(
    override val optionKey: String = "RelationId",
    override val optionSubType: String = "Value",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: RelationArea? = null,
    override var actualData: RelationArea? = null,
    val availableDataList: List<RelationArea> = emptyList(),
): ProductOption {
    override fun setActualData(value: Any?) {
        // Null clears the value; any other non-RelationArea value throws ClassCastException.
        actualData = value as RelationArea?
    }

    val actualDataValue: RelationArea?
        get() = actualData

    val initialDataValue: RelationArea?
        get() = initialData
}
