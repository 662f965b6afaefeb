/*
 * Sets the base order's eav code to the active child product's efaId when total credit exceeds one
 * or the main ticket has more than one unit, and to null otherwise.
 */
package app.product

import ticketing.Product
import ticketing.shop.Order

class BasicProductMapper : OrderGenerator() {

    override fun generateOrder(product: Product): Order {

        var eavCode = if (product.totalCredit <= 1) {
            if (product.mainTicketDetail?.properties?.totalUnits ?: 0 > 1) {
                product.activeChildProduct!!.efaId
            } else {
                null
            }
        } else {
            product.activeChildProduct!!.efaId
        }

        return super.generateOrder(product).copy(
            eavCode = eavCode
        )
    }
}
