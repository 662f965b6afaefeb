/*
 * Checks the shop's rules directly on library classes, without going through the channel. It
 * covers the order fields that OrderGenerator builds for three tariff keys, and the totals that a
 * ShoppingCart serializes under each voucher type. It also checks how TicketStorage.updateBarcodes
 * fills ticket details from stored codes and from the shop. Products come from one builder with a
 * single main ticket detail and one child product. Totals are read from the cart's serialized
 * JSON, not from its properties. The barcode test sets ContextHolder.context before it touches any
 * storage, and it runs against a local Backend that use closes.
 */
package shop

import app.device.DateTime
import app.device.Environment
import app.product.OrderGenerator
import app.storage.DefaultBarcodeStorage
import app.ticket.ContextHolder
import app.ticket.storage.TicketStorage
import backend.Backend
import http.ShopBackend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ticketing.ChildProduct
import ticketing.JsonConfigs
import ticketing.Price
import ticketing.Product
import ticketing.data.Properties
import ticketing.data.RelationArea
import ticketing.data.RelationKey
import ticketing.data.TicketDetail
import ticketing.shop.AboSubType
import ticketing.shop.OrderResult
import ticketing.shop.OrderResultTicket
import ticketing.shop.OrderResultTicketDetail
import ticketing.shop.ShoppingCart
import ticketing.shop.ShoppingCartItem
import ticketing.shop.Voucher

/** The rules the shop jobs rest on: order generation per tariff and the cart's voucher discounts. */
@RunWith(RobolectricTestRunner::class)
class ShopRulesTest {
    /**
     * Builds a product valid for one hour from now. areas sets the size of its one relation key,
     * with area ids "0" up to areas − 1. Its child, C1, has the same price, DAY validity and a
     * numberOfUnits of "2".
     */
    private fun product(tariff: String, credit: Int = 1, price: Double = 10.0, ticketClass: String = "A", areas: Int = 0) = Product(
        tariff = tariff, efaId = "P", name = "Product", totalCredit = credit,
        configurableOptions = emptyList(), customRequiredOptions = emptyList(), customOptionalOptions = emptyList(), childProducts = emptyList(),
        mainTicketDetail = TicketDetail(priceBrutto = price, validFrom = DateTime(), validTo = DateTime(DateTime().epochSeconds + 3600.0),
            properties = Properties(map = mapOf("ticketClass" to ticketClass)),
            relationKeys = listOf(RelationKey(areas = List(areas) { RelationArea("$it", "Area $it") }))),
        activeChildProduct = ChildProduct(efaId = "C1", name = "Child", price = Price(price),
            ticketDetail = TicketDetail(timeValidity = "DAY", priceBrutto = price, properties = Properties(map = mapOf("numberOfUnits" to "2")))),
    )

    @Test
    fun orderGenerationPerTariff() {
        val plain = OrderGenerator.createGenerator("vrn").generateOrder(product("VRN"))
        assertEquals("C1", plain.ticketId)
        assertEquals("vrn", plain.productGroup)
        // The plain vrn order takes its ticketId from the child's efaId C1. Its eavCode is empty,
        // not null, and it has no quota ticket.
        assertEquals(3, plain.ticketType)
        assertEquals("", plain.eavCode)
        assertNull(plain.quotaTicket)

        // dvb: a credit product sends the charging ticket as EAV code and its quota
        val quota = OrderGenerator.createGenerator("DVB").generateOrder(product("DVB", credit = 3))
        assertEquals("C1", quota.eavCode)
        // allowedQuota 3 matches the product's totalCredit. usedQuota and the quota ticket's
        // allowedQuota are both 2, the child's numberOfUnits.
        assertEquals(3, quota.allowedQuota)
        assertEquals(2, quota.usedQuota)
        assertEquals("P", quota.chargingTicketId)
        assertEquals(2, quota.quotaTicket!!.allowedQuota)

        // vvo: more than two areas of the relation go as route areas, without origin and destination
        val detailed = OrderGenerator.createGenerator("vvo").generateOrder(product("VVO", areas = 3))
        // All three area ids, in order, become route areas. The eavCode here is null, while vrn
        // sends an empty string.
        assertEquals(listOf("0", "1", "2"), detailed.ticketDetailSet!!.routeAreas.map { it.areaId })
        assertNull(detailed.startRouteAreaId)
        assertNull(detailed.eavCode)
    }

    private fun voucher(type: Voucher.VoucherType, total: Double = 0.0, used: Double = 0.0, rate: Double = 0.0, ticketClass: String? = null) =
        Voucher(total, used, false, 19.0, rate, DateTime(), DateTime(), 1, "", type, "V", ticketClass)

    /**
     * The totals are read back from the JSON of the lenient serializer, so the check covers the
     * serialized totalPrice and totalDiscount fields.
     */
    private fun totals(cart: ShoppingCart): Pair<Double, Double> = JsonConfigs.lenientJson.encodeToJsonElement(ShoppingCart.serializer(), cart).jsonObject
        .let { it["totalPrice"]!!.jsonPrimitive.content.toDouble() to it["totalDiscount"]!!.jsonPrimitive.content.toDouble() }

    @Test
    fun voucherRules() {
        val cart = ShoppingCart()
        cart.addItem(ShoppingCartItem(1.0, null, 2, product("VRN", price = 10.0, ticketClass = "A")))
        cart.addItem(ShoppingCartItem(2.0, null, 1, product("VRN", price = 4.0, ticketClass = "B")))
        // 24.0 equals 2 × 10 plus 1 × 4, reading the third argument as the item count.
        assertEquals(24.0 to 0.0, totals(cart))

        // a numeric voucher takes off what is left on it, never below zero
        cart.setVoucher(voucher(Voucher.VoucherType.Numeric, total = 20.0, used = 5.0))
        // The voucher has 20 − 5 = 15 left, so 24 − 15 = 9 with a discount of 15.
        assertEquals(9.0 to 15.0, totals(cart))
        cart.setVoucher(voucher(Voucher.VoucherType.Numeric4User, total = 30.0))
        // 30 off a 24 cart leaves a price of 0, yet the discount is reported as the full 30, not
        // capped at 24.
        assertEquals(0.0 to 30.0, totals(cart))
        // a cart percentage applies to all, a ticket percentage only to the items of its ticket class
        cart.setVoucher(voucher(Voucher.VoucherType.Percentage4Cart, rate = 25.0))
        // 25% of 24 is 6, which leaves 18.
        assertEquals(18.0 to 6.0, totals(cart))
        cart.setVoucher(voucher(Voucher.VoucherType.Percentage4Ticket, rate = 50.0, ticketClass = "B"))
        // Only the class B item at 4 qualifies: 50% of 4 is 2, which leaves 22.
        assertEquals(22.0 to 2.0, totals(cart))
        cart.setVoucher(voucher(Voucher.VoucherType.Percentage4Ticket, rate = 50.0, ticketClass = "A"))
        // Only the class A items qualify: 2 × 10 = 20, half of that is 10, which leaves 14.
        assertEquals(14.0 to 10.0, totals(cart))
        // check-in vouchers give nothing off the cart
        cart.setVoucher(voucher(Voucher.VoucherType.CiBoAdultVoucher, total = 2.0))
        assertEquals(24.0 to 0.0, totals(cart))
    }

    @Test
    fun barcodeRefresh() = runBlocking {
        // Set before any storage is created in this test.
        ContextHolder.context = Environment(RuntimeEnvironment.getApplication())
        Backend().use { backend ->
            val shop = ShopBackend("s", "app", "org", "${backend.baseUrl}/shop", "Voucher", "TicketShop")
            val now = DateTime().epochSeconds.toDouble()
            // A detail valid for one hour after now unless validTo is given; code defaults to
            // empty, meaning no barcode.
            fun detail(id: Long, code: String = "", validTo: Double = now + 3600) = OrderResultTicketDetail(id, qrCode = code, validTo = DateTime(validTo))
            fun order(vararg details: OrderResultTicketDetail, subType: AboSubType? = null) =
                OrderResult(1, bookingDate = DateTime(), tickets = listOf(OrderResultTicket(1, validFrom = DateTime(), validTo = DateTime(), aboSubType = subType, details = details.toList())))
            // Stores a barcode under id "2" beforehand, so that detail 2 can be filled from
            // storage.
            DefaultBarcodeStorage().saveBarcode("2", "CACHED")
            val fromShop = detail(1, "SHOP")
            val cached = detail(2)
            // Valid until a minute ago.
            val expired = detail(3, validTo = now - 60)
            val unknown = detail(4)
            // The second order, a FlexTicket, adds a fifth valid detail without a code. The single
            // QRCode request expected below is the only shop request that both orders together
            // cause.
            TicketStorage.updateBarcodes(listOf(order(fromShop, cached, expired, unknown), order(detail(5), subType = AboSubType.FlexTicket)), shop, "t")

            // a code from the shop is kept for later, a kept code fills a detail without one
            assertEquals("SHOP", DefaultBarcodeStorage().getBarcode("1"))
            assertEquals("CACHED", cached.qrCode)
            // only the valid detail without any code is asked for; the shop knows no ticket 4, so it gets an empty code
            assertEquals(listOf("POST /shop/TicketShop/QRCode"), backend.log)
            assertEquals("", unknown.qrCode)
            // The expired detail stays without a code.
            assertEquals("", expired.qrCode)
        }
    }
}
