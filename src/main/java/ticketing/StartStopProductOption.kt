/*
 * Holds one selected ticket stop as a serializable product option: setActualData replaces
 * actualData from an untyped value, and actualStop reads it back as a TicketStop.
 */
package ticketing

import app.ticket.PropertiesSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.TicketStop

@Serializable
@SerialName("net.example.ticketing.StartStopProductOption")
data class StartStopProductOption(
        override val optionKey: String = "StartStop",

        override val optionSubType: String = "",
        override val isVisible: Boolean = true,
        override val isFixed: Boolean = false,
        override val isOptional: Boolean = false,
        override var isEnabled: Boolean = true,
        @Serializable(with = PropertiesSerializer::class)
        var filter: Map<String,String> = mapOf(),
        override var actualData : TicketStop? = null,
        override val initialData : TicketStop? = null,
        val type: String? = null,
        var availableStops : List<TicketStop>? = null
) : ProductOption {
    override fun setActualData(value: Any?) {
        // A null value clears the selection, while any non-TicketStop value makes the cast throw
        // ClassCastException.
        actualData = value as TicketStop?
    }

    /**
     * This getter has no backing field, so it always returns the current actualData and is not
     * serialized itself.
     */
    val actualStop: TicketStop?
        get() = actualData
}
