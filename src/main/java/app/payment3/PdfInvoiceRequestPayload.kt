/*
 * Serializable request body carrying a list of order ids under the JSON key TicketOrderId.
 */
package app.payment3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PdfInvoiceRequestPayload(@SerialName("TicketOrderId") val orderIds: List<Long>) {
    override fun toString(): String = "Payload(orderIds=$orderIds)"
}
