/*
 * Holds a relation chosen by tariff areas as a ProductOption variant: the origin and destination
 * lists offer areas and actualData holds the chosen ones. Its description is "RelationId" +
 * "TariffArea" = "RelationIdTariffArea", which keeps it apart from RelationIdTicketProductOption,
 * whose description is "RelationIdTicketProduct".
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.RelationArea

@Serializable
@SerialName("net.belteria.ticketing.RelationIdTariffAreaProductOption")
data class RelationIdTariffAreaProductOption(
    override val optionKey: String = "RelationId",
    override val optionSubType: String = "TariffArea",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: List<RelationArea>? = null,
    override var actualData: List<RelationArea>? = null,
    /** With a destination, the first two areas are origin and destination. */
    var destinationEnabled: Boolean = false,
    var availableOriginDataList: List<RelationArea> = emptyList(),
    var availableDestinationDataList: List<RelationArea> = emptyList(),
) : ProductOption {
    override fun setActualData(value: Any?) {
        // The cast checks only that the value is a List, not its elements, so a list of some other
        // type fails later, when it is read.
        @Suppress("UNCHECKED_CAST")
        actualData = value as List<RelationArea>?
    }

    val actualDataList: List<RelationArea>?
        get() = actualData
}
