/*
 * Holds cart items and an optional voucher, along with a derived total price and discount that are
 * serialized with them. addItem, removeItem and setVoucher each call recalculate after changing
 * state, so the totals follow the contents. save writes the whole cart as JSON into the preference
 * store under one key, and load reads it back or falls back to an empty cart.
 */
package ticketing.shop

import app.logging.LoggerFactory
import kotlinx.serialization.SerialName
import app.ticket.PreferenceStore
import kotlinx.serialization.Serializable
import ticketing.JsonConfigs
import ticketing.Product
import ticketing.shop.Voucher.VoucherType
import kotlin.math.max

@Serializable
class ShoppingCart {
    /**
     * These SerialNames are the keys in saved JSON, so renaming them stops older saved carts from
     * decoding.
     */
    @SerialName("cartItems") private val _items: MutableList<ShoppingCartItem> = mutableListOf()
    @SerialName("voucher") private var _voucher: Voucher? = null
    @SerialName("totalPrice") private var totalPrice: Double = 0.0
    @SerialName("totalDiscount") private var totalDiscount: Double = 0.0

    /**
     * toList returns a copy, so callers can change the cart only through its methods.
     */
    val items get() = _items.toList()
    val voucher get() = _voucher

    fun addItem(item: ShoppingCartItem) {
        _items.add(item)
        recalculate()
    }

    fun setVoucher(voucher: Voucher?) {
        this._voucher = voucher
        recalculate()
    }

    /**
     * Resets the totals directly instead of calling recalculate, and keeps the voucher.
     */
    fun clear() {
        _items.clear()
        totalPrice = 0.0
        totalDiscount = 0.0
    }

    fun isEmpty() = _items.isEmpty()

    // True if a cart item with the same child product and tariff is valid on the product's start date
    fun isProductEligible(product: Product): Boolean {
        // Without a start date the product is not eligible. An item's validFrom and validTo are
        // asserted non-null, and both bounds are inclusive.
        val date = product.mainTicketDetail!!.validFrom ?: return false
        return _items.find {
            it.product.activeChildProduct?.efaId == product.activeChildProduct?.efaId &&
                    it.product.tariff == product.tariff &&
                    date >= it.product.mainTicketDetail!!.validFrom!! && date <= it.product.mainTicketDetail!!.validTo!!
        } !== null
    }

    fun removeItem(item: ShoppingCartItem) {
        // Matches by id, so every item sharing that id is removed, not only this instance.
        _items.removeAll { it.id == item.id }
        recalculate()
    }

    // Sums the item prices, then subtracts the voucher discount; the total never drops below zero
    fun recalculate() {
        // The unit price is the child product's total if present, otherwise priceBrutto, times
        // quantity. For example, 2 × 5.0 + 1 × 3.0 gives 13.0.
        var total = items.sumOf { it.quantity * (it.product.activeChildProduct?.price?.total ?: it.product.mainTicketDetail!!.priceBrutto) }
        when (_voucher?.type) {
            VoucherType.Numeric, VoucherType.Numeric4User -> {
                LoggerFactory.get("ShoppingCart").log { "Applying absolute discount to shopping cart" }
                // The absolute discount is the voucher's remaining value. For example, 20 − 5 = 15
                // taken from 13.0 gives −2, which is clamped to 0 below, while totalDiscount stays
                // 15.
                totalDiscount = _voucher!!.totalPrice - _voucher!!.usedPrice
                total -= totalDiscount
            }

            VoucherType.Percentage4Cart, VoucherType.Percentage4User -> {
                LoggerFactory.get("ShoppingCart").log { "Applying percentage discount to shopping cart" }
                // discountRate is a percentage, so a rate of 10 on 13.0 takes 1.3 off.
                totalDiscount = total * (_voucher!!.discountRate / 100)
                total -= totalDiscount
            }

            VoucherType.Percentage4Ticket -> {
                val ticketClass = _voucher!!.redeemedBy
                LoggerFactory.get("ShoppingCart")
                    .log { "Applying percentage discount for ticket class ($ticketClass) to shopping cart" }
                val rate = _voucher!!.discountRate / 100
                // Only items whose ticket class equals the voucher's redeemedBy count, priced by
                // the same unit-price rule as the total.
                totalDiscount = items.filter {
                    it.product.mainTicketDetail!!.properties.ticketClass == ticketClass
                }.sumOf { it.quantity * (it.product.activeChildProduct?.price?.total ?: it.product.mainTicketDetail!!.priceBrutto) * rate }
                total -= totalDiscount
            }

            else -> {
                LoggerFactory.get("ShoppingCart").log { "Applying no discount to shopping cart" }
                totalDiscount = 0.0
            }
        }
        totalPrice = total
        // Keeps the stored total at zero or above, whatever the discount.
        totalPrice = max(totalPrice, 0.0)
    }

    /**
     * Keeps the cart in the app's preferences, so it outlives the app process.
     */
    fun save() {
        // Encodes the totals too, so a loaded cart has them without recalculating.
        PreferenceStore().putString(STORAGE_KEY, JsonConfigs.lenientJson.encodeToString(serializer(), this))
    }

    companion object {
        private const val STORAGE_KEY = "shoppingCart"

        /**
         * The saved cart, or an empty one when none was saved or it no longer decodes.
         */
        fun load(): ShoppingCart = runCatching {
            // runCatching turns any read or decode failure into a new empty cart.
            JsonConfigs.lenientJson.decodeFromString(serializer(), PreferenceStore().getString(STORAGE_KEY, ""))
        }.getOrNull() ?: ShoppingCart()
    }
}
