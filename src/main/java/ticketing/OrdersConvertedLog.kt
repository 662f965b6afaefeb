/*
 * Builds a log message with the number of converted tickets, computed when invoked.
 */
package ticketing

import ticketing.shop.MyTicket

internal class OrdersConvertedLog(private val orders: List<MyTicket>) : () -> String {

    override fun invoke() = "converted ${orders.size} orders"
}
