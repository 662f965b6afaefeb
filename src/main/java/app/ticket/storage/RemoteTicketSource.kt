package app.ticket.storage

import app.payment3.ListOrdersV2Payload
import ticketing.shop.OrderResult

/** The order lists last received from the shop, kept in memory per query. */
internal class RemoteTicketSource {
    private val orders = mutableMapOf<ListOrdersV2Payload, List<OrderResult>>()

    fun sendTickets(tickets: List<OrderResult>, filter: ListOrdersV2Payload) {
        orders[filter] = tickets
    }

    fun fetchOrders(filter: ListOrdersV2Payload): List<OrderResult>? = orders[filter]

    fun clear() = orders.clear()
}
