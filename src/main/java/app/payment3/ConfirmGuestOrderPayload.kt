/*
 * Maps an id, two Payer values and a list of CommonOption to capitalized serial names; the options
 * list defaults to empty.
 */
package app.payment3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.shop.CommonOption

@Serializable
internal data class ConfirmGuestOrderPayload(
    @SerialName("Id") val id: String,
    @SerialName("PayerData") val payerData: Payer,
    @SerialName("TicketOwner") val ticketOwner: Payer,
    @SerialName("CommonOptions") val commonOptions: List<CommonOption> = emptyList(),
)
