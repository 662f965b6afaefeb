/*
 * Builds a log message with the number of order results, computed when invoked.
 */
package ticketing

import ticketing.shop.OrderResult

internal class OrdersFoundLog(private val orders: List<OrderResult>) : () -> String {

    override fun invoke() = "found ${orders.size} orders"
}
