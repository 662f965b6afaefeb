/*
 * Builds a log message with the efaId and the item's validFrom. Invoking it throws if the
 * product's mainTicketDetail is null.
 */
package ticketing

import ticketing.shop.ShoppingCartItem

internal class EfaIdMatchValidityLog(
    private val efaId: String,
    private val item: ShoppingCartItem,
) : () -> String {

    override fun invoke() = "check match for efaid=$efaId & validfrom=${item.product.mainTicketDetail!!.validFrom}"
}
