package ticketing2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.TicketDetail

// ticketオプション
@Serializable
@SerialName("net.belteria.ticketing.RelationIdTicketProductProductOption")
data class RelationIdTicketProductProductOption(
    override val optionKey: String = "RelationId",
    override val optionSubType: String = "TicketProduct",
    override val isFixed: Boolean = false,
    val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: TicketDetail? = null,
    var actualData: TicketDetail? = null,
    val parameters: Map<String, String>? = null,
    var selectedEfaId: String = "",
    var availableDataList: List<TicketDetail> = emptyList(),
) : ProductOption3 {

    /**
     * Exposes actualData, not initialData, so this stays null until a value is set.
     */
    override val data: Any?
        get() = actualData

    override fun setActualData(value: Any?) {
        // A null value clears the selection; any non-null value that is not a TicketDetail throws
        // ClassCastException.
        actualData = value as TicketDetail?
    }
}
