/*
 * A serializable product option holding a ticket entitlement: initialData keeps the starting
 * value, while setActualData replaces actualData, which the data property exposes.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import personalization.TicketEntitlement
import ticketing.blueprint.DocumentType

@Serializable
@SerialName("org.example.ticketing.AuthorizationPermissionProductionOption")
data class AuthorizationPermissionProductionOption(
    override val optionKey: String = "AuthorizationPermission",
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: TicketEntitlement? = null,
    override var actualData: TicketEntitlement? = null,
    val documentTypes: List<DocumentType>? = null
) : ProductOption {

    override fun setActualData(data: Any?) {
        // Null passes the nullable cast, but any non-null value that is not a TicketEntitlement
        // throws ClassCastException.
        actualData = data as TicketEntitlement?
    }

    /**
     * Reads actualData only, so initialData never shows here.
     */
    override val data: Any?
        get() = actualData
}
