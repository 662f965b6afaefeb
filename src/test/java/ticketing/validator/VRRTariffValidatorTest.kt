/*
 * Tests VRRTariffValidator's choice of active child and its copy of a credited product. The three
 * shared children are x and y, which share level A with zone keys 43 and 53, and z, which has
 * level B only. stopZone builds a VRR product whose price-level and stop-zone options carry the
 * given level and zone key.
 */
package ticketing.validator

import app.device.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ticketing.ChildProduct
import ticketing.PriceLevel
import ticketing.PriceLevelProductionOption
import ticketing.Product
import ticketing.ProductOption
import ticketing.RelationIdStopZoneProductionOption
import ticketing.data.ZoneInfo
import ticketing.error.ErrorCode
import ticketing.shop.CreditMyTicket

class VRRTariffValidatorTest {
    private val validator = VRRTariffValidator()
    private val children = listOf(ChildProduct("x", priceLevels = listOf("A", "43")),
        ChildProduct("y", priceLevels = listOf("A", "53")), ChildProduct("z", priceLevels = listOf("B")))

    private fun product(vararg options: ProductOption) = Product(tariff = "VRR", efaId = "100", configurableOptions = options.toList(),
        customRequiredOptions = emptyList(), customOptionalOptions = emptyList(), childProducts = children)

    private fun stopZone(level: String, zoneKey: String) = product(
        PriceLevelProductionOption(availablePriceLevels = emptyList(), actualData = PriceLevel(level)),
        RelationIdStopZoneProductionOption(actualData = ZoneInfo(priceLevel = zoneKey)))

    @Test
    fun stopZoneNarrowsThePriceClassChildrenToTheZoneKeyAndClassKKeepsThemAll() {
        // Level A with zone 53 picks y. Zone 99 matches no level-A child, giving null plus
        // StopIsNotMatchingThePriceLevel. Level B picks z whatever the zone key.
        assertEquals("y", validator.findActiveChildProduct(stopZone("A", "53")).first?.efaId)
        val unknownZone = validator.findActiveChildProduct(stopZone("A", "99"))
        assertNull(unknownZone.first)
        assertEquals(ErrorCode.StopIsNotMatchingThePriceLevel.code, unknownZone.second?.code)
        assertEquals("z", validator.findActiveChildProduct(stopZone("B", "99")).first?.efaId)
    }

    @Test
    fun creditedTicketOfClassA2IsFixedToClassAAndKeepsOnlyClassAChildren() {
        val now = DateTime()
        // The credit's ticketClass "100" equals the product's efaId, and its price level is A2.
        val credit = CreditMyTicket(bookingDate = now, validFrom = now, validTo = now, ticketId = "555", ticketClass = "100", priceLevel = "A2")
        // The result is a copy whose level option offers only A2 but is set to A, and whose
        // children are cut to the two level-A ones.
        val (copy, error) = validator.findCreditedProduct(credit, listOf(product(PriceLevelProductionOption(availablePriceLevels = emptyList()))))
        assertNull(error)
        val level = copy!!.configurableOptions.filterIsInstance<PriceLevelProductionOption>().single()
        assertEquals(listOf(PriceLevel("A2")), level.availablePriceLevels)
        assertEquals(PriceLevel("A"), level.actualData)
        assertEquals(listOf("x", "y"), copy.childProducts.map { it.efaId })
    }
}
