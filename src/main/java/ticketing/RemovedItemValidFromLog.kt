/*
 * Builds a log message with a removed cart item's validFrom. Invoking it throws if
 * mainTicketDetail is null.
 */
package ticketing

import ticketing.shop.ShoppingCartItem

internal class RemovedItemValidFromLog(private val item: ShoppingCartItem) : () -> String {

    override fun invoke() = "removed item has validfrom=${item.product.mainTicketDetail!!.validFrom}"
}
