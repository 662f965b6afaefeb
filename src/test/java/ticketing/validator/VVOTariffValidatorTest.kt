/*
 * Tests VVOTariffValidator: matching a product data form to a product, and resolving a form into a
 * product with price level, target zone and child name. form() maps its arguments onto
 * DefaultProductDataForm as follows: efaId into status, useQuota into priority, restriction into
 * code, and each "id:name" string into a RelationArea of one relation key. resolveProduct returns
 * a pair of product and error, and the tests read either side.
 */
package ticketing.validator

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ticketing.ChildProduct
import ticketing.PriceLevelProductionOption
import ticketing.Product
import ticketing.ProductDescription
import ticketing.TargetZoneIdProductOption
import ticketing.data.DefaultProductDataForm
import ticketing.data.RelationArea
import ticketing.data.RelationKey
import ticketing.error.ErrorKind

class VVOTariffValidatorTest {
    private val validator = VVOTariffValidator()

    private fun product(tariff: String, child: String? = null, active: String? = null, restriction: String? = null) = Product(
        tariff = tariff, name = "Einzelfahrt", configurableOptions = listOf(
            PriceLevelProductionOption(availablePriceLevels = emptyList()), TargetZoneIdProductOption()),
        customRequiredOptions = emptyList(), customOptionalOptions = emptyList(), childProducts = listOfNotNull(child?.let { ChildProduct(it) }),
        activeChildProduct = active?.let { ChildProduct(it) }, areaRestriction = restriction,
    )

    /**
     * Each area string is split at its first colon into id and name.
     */
    private fun form(efaId: String, vararg areas: String, useQuota: Int = 1, restriction: String = "") = DefaultProductDataForm(
        status = efaId, currency = "12", priority = useQuota, code = restriction,
        sections = listOf(RelationKey(areas = areas.map { RelationArea(it.substringBefore(":"), it.substringAfter(":")) })),
    )

    @Test
    fun childIdsMatchBeforeProductCodesAndCodesOnlyInTheVvoTariff() {
        val byChild = product("vrr", child = "20312")
        val otherTariff = product("vrr", active = "203")
        val vvo = product("VVO", active = "203")
        val products = listOf(otherTariff, vvo, byChild)
        // "20312_A" matches the product whose child is 20312, even though that product comes last
        // in the list.
        assertEquals(byChild, validator.findMatchingProduct(form("20312_A"), products, false))
        // "20399" begins with the active child's 203 and is matched to the VVO product, while the
        // vrr product with the same active child is passed over.
        assertEquals(vvo, validator.findMatchingProduct(form("20399"), products, false))
        // An id with nothing before "_" matches no product and gives null.
        assertNull(validator.findMatchingProduct(form("_A"), products, false))
    }

    @Test
    fun resolvedFormTakesPriceLevelZoneAndNameFromTheBorderAreaRule() = runBlocking {
        // The override for 10212 gives the plain name first, and its "grenzraum" entry names the
        // border-area child.
        val overrides = mapOf("10212" to ProductDescription("Einzelfahrt Dresden", "EF", rawDescriptionMap = mapOf("grenzraum" to "Grenzraum Dresden")))
        // Two areas make a border-area form, with level "Grenzraum" and target zone "Dresden;10"
        // built as name;id of the first area. The child takes the grenzraum name and the id
        // without its "_A" suffix.
        val border = validator.resolveProduct(form("10212_A", "10:Dresden", "20:Meissen"), listOf(product("vvo")), overrides, null).first!!
        assertEquals("Grenzraum", border.configurableOptions.filterIsInstance<PriceLevelProductionOption>().single().actualData?.shortDescription)
        assertEquals("Dresden;10", border.configurableOptions.filterIsInstance<TargetZoneIdProductOption>().single().actualData)
        assertEquals("Grenzraum Dresden", border.activeChildProduct?.name)
        assertEquals("10212", border.activeChildProduct?.efaId)
        // One area gives level "1 Tarifzone" and the override's plain name.
        val single = validator.resolveProduct(form("10212_A", "10:Dresden"), listOf(product("vvo")), overrides, null).first!!
        assertEquals("1 Tarifzone", single.configurableOptions.filterIsInstance<PriceLevelProductionOption>().single().actualData?.shortDescription)
        assertEquals("Einzelfahrt Dresden", single.activeChildProduct?.name)
    }

    @Test
    fun formsWithoutQuotaOrWithAnotherAreaRestrictionAreRejected() = runBlocking {
        // A useQuota of 0 fails with UseQuotaIsLessThanOne.
        val noQuota = validator.resolveProduct(form("10212", "10:Dresden", useQuota = 0), listOf(product("vvo")), emptyMap(), null)
        assertEquals(ErrorKind.UseQuotaIsLessThanOne.code, noQuota.second?.code)
        // The form's restriction "B" does not meet the product's restriction "a", so it fails with
        // AreaRestrictionNotMet.
        val restricted = validator.resolveProduct(form("10212", "10:Dresden", restriction = "B"), listOf(product("vvo", restriction = "a")), emptyMap(), null)
        assertEquals(ErrorKind.AreaRestrictionNotMet.code, restricted.second?.code)
    }
}
