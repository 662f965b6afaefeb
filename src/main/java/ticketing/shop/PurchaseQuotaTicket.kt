/*
 * Describes a ticket's prices and quotas under capitalized serialized keys; every field has a
 * default, so absent keys decode to null or zero.
 */
package ticketing.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.data.shop.PurchaseQuotaTicket")
data class PurchaseQuotaTicket(
    @SerialName("TicketId")
    val ticketId: String? = null,
    @SerialName("TicketNum")
    val ticketNum: Int = 0,
    @SerialName("GrossPrice")
    val grossPrice: Double = 0.0,
    @SerialName("NetPrice")
    val netPrice: Double = 0.0,

    @SerialName("AllowedQuota")
    val allowedQuota: Int = 0,

    @SerialName("AvailableQuota")
    val availableQuota: Int = 0,
)
