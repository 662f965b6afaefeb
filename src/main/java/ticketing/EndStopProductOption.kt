/*
 * Defines a serializable end-stop product option that holds filter properties and an initial and a
 * changeable actual TicketStop, where the untyped setter casts incoming values to TicketStop.
 */
package ticketing

import app.ticket.PropertiesSerializer
import kotlinx.serialization.Serializable
import ticketing.data.TicketStop

/**
 * Stop product option.
 *
 * @property filter Filter properties
 */
@Serializable
data class EndStopProductOption(
    override val optionKey: String = "EndStop",
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    @Serializable(with = PropertiesSerializer::class)
    val filter: Map<String, String> = mapOf(),
    override val initialData: TicketStop? = null,
    override var actualData: TicketStop? = null,
) : ProductOption {

    val typedActualData: TicketStop?
        get() = actualData
    override fun setActualData(value: Any?) {
        // Null is accepted, but any non-null value that is not a TicketStop throws
        // ClassCastException and leaves actualData unchanged.
        actualData = value as TicketStop?
    }

    companion object
}
