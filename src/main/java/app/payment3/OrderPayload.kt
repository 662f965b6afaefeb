/*
 * Models the body of an order request, which carries purchased orders, options shared across them
 * and a voucher code.
 */
package app.payment3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.shop.CommonOption
import ticketing.shop.Order

/**
 * Every field has a default, so an empty payload is valid; with default Json settings, fields left
 * at their defaults are not written out.
 */
@Serializable
@SerialName("net.belteria.ticketing.http.model.shop.CreateOrderRequest.Payload")
data class OrderPayload(
    @SerialName("Purchase")
    val orders : List<Order> = listOf(),
    @SerialName("CommonOptions")
    val commonOptions: List<CommonOption> = listOf(),
    @SerialName("Voucher")
    val voucherCode: String = "",
) {
    companion object
}
