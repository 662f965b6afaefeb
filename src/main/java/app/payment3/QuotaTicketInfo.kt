/*
 * Serialized record for one quota entry; every field has a default, so a missing key decodes as 0
 * or an empty string.
 */
package app.payment3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.http.model.shop.QuotaTicketInfo")
data class QuotaTicketInfo(
    @SerialName("QuotaType")
    val quotaType: Int = 0,
    @SerialName("TicketName")
    val ticketName: String = "",
    @SerialName("BasicTicketId")
    val basicTicketId: String = "",
    @SerialName("QuotaCredit")
    val quotaCredit: Int = 0
)
