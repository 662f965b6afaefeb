/*
 * Holds a serializable product option whose current value is a TicketDetail, enabled and
 * non-optional by default; the generic data getter and setter both go through actualData.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.TicketDetail

// ticketオプション
@Serializable
@SerialName("net.belteria.ticketing.RelationIdTicketProductProductOption")
data class RelationIdTicketProductOption(
    override val optionKey: String = "RelationId",
    override val optionSubType: String = "TicketProduct",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: TicketDetail? = null,
    override var actualData: TicketDetail? = null,
    val parameters: Map<String, String>? = null,
    var selectedEfaId: String = "",
    var availableDataList: List<TicketDetail> = emptyList(),
) : ProductOption {

    /**
     * Returns actualData, so it is null until a TicketDetail has been set.
     */
    override val data: Any?
        get() = actualData

    override fun setActualData(value: Any?) {
        // The cast throws ClassCastException for a non-null value that is not a TicketDetail,
        // while null is accepted and clears the data.
        actualData = value as TicketDetail?
    }
}
