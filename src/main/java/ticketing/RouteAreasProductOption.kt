/*
 * Holds the areas of a route as a ProductOption variant, with a list of RelationArea values and no
 * list of choices; its description is "RouteAreas".
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.RelationArea

@Serializable
@SerialName("net.belteria.ticketing.RouteAreasProductOption")
data class RouteAreasProductOption(
    override val optionKey: String = "RouteAreas",
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: List<RelationArea>? = null,
    override var actualData: List<RelationArea>? = null,
) : ProductOption {
    override fun setActualData(value: Any?) {
        // Only the List type is checked by this cast; the type of its elements is not.
        @Suppress("UNCHECKED_CAST")
        actualData = value as List<RelationArea>?
    }
}
