/*
 * Describes a serializable required-ticket-number option with no list of choices; its current
 * value is a nullable String in actualData, which setActualData replaces.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.example.ticketing.RequiredTicketNumberProductOption")
data class RequiredTicketNumberProductOption(
    override val optionKey: String = "RequiredTicketNumber",
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: String? = null,
    override var actualData: String? = null
) : ProductOption {

    override fun setActualData(actualData: Any?) {
        this.actualData = actualData as String?
    }

    val actualDataString: String?
        get() = actualData

}
