/*
 * Carries one TicketClass string that defaults to empty when not given.
 */
package app.payment3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SubscriptionInfoPayload(
    @SerialName("TicketClass") val ticketClass: String = ""
)
