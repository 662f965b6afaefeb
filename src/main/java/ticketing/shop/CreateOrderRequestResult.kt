/*
 * Serializable result carrying a ticket list, a required redirect URL and an optional log message.
 */
package ticketing.shop

import kotlinx.serialization.Serializable

@Serializable
data class CreateOrderRequestResult(
    val myTickets: List<MyTicket>,
    val redirectUrl: String,
    val logMessage: LogMessage?
)
