package shop.provider

import ticketing.error.TicketingError
import ticketing.shop.OrderResult

/** The purchased-ticket list: the orders, the error beside them, and whether they came from storage rather than a fresh server list. */
data class CartUpdateResult(
    val tickets: List<OrderResult>?,
    val error: TicketingError?,
    val fromCache: Boolean,
)
