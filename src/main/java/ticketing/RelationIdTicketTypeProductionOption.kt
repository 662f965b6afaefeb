/*
 * Holds a serializable product option whose chosen value is a TicketDetail, stored in actualData,
 * with possible choices kept in availableDataList.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.TicketDetail

/**
 * The SerialName string is the name this class is serialized under, so changing it changes how
 * stored data is matched to it.
 */
@Serializable
@SerialName("net.belteria.ticketing.RelationIdTicketTypeProductionOption")
data class RelationIdTicketTypeProductionOption(
	override val optionKey: String = "RelationId",
	override val optionSubType: String = "TicketType",

	override val isFixed: Boolean = false,
	override val isVisible: Boolean = true,
	override val isOptional: Boolean = false,
	override var isEnabled: Boolean = true,
	override val initialData: TicketDetail? = null,
	override var actualData: TicketDetail? = null,
	val type: String = "",
	var availableDataList: List<TicketDetail> = listOf(),
) : ProductOption {
    override fun setActualData(value: Any?) {
        // The nullable cast accepts null, but any value that is not a TicketDetail throws
        // ClassCastException.
        actualData = value as TicketDetail?
    }

    val actualDataItem: TicketDetail?
        get() = actualData
}
