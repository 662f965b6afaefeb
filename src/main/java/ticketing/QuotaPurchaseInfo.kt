/*
 * Serializable purchase details for a charging ticket. When omitted, both quota fields default to
 * -1 and requiredNumberOfCharges defaults to 0.
 */
package ticketing

import kotlinx.serialization.Serializable
import ticketing.data.TicketDetail

@Serializable
data class QuotaPurchaseInfo(
    val chargingTicketName: String,
    val chargingTicketId: String,
    val chargingTicketDetails: TicketDetail,
    val requiredQuota: Int = -1,
    val remainingQuota: Int = -1,
    val requiredNumberOfCharges: Int = 0,
    val pricePerCharge: Price,
)
