/*
 * Unit-tests ProductOption kinds and Product without a server. It covers each option's validate()
 * result (isValid plus an optional error with a code), filling values through
 * validateWithDefaults, how a selected child's options count in a product's validation, and that
 * toJson then fromJson keeps every option's concrete class. The product() helper builds a product
 * with only required custom options and at most one child, which is also the selected child.
 */
package ticketing

import app.device.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ticketing.data.RelationArea
import ticketing.error.ErrorCode

class ProductOptionTest {
    /**
     * listOfNotNull turns a null child into an empty child list, and selectedChild then stays
     * null.
     */
    private fun product(required: List<ProductOption>, child: ChildProduct? = null) = Product(
        efaId = "EZ", configurableOptions = emptyList(), customRequiredOptions = required,
        customOptionalOptions = emptyList(), childProducts = listOfNotNull(child), selectedChild = child,
    )

    @Test
    fun requirementsOfTheOptionKinds() {
        // An empty availableZones list accepts any zone, while a non-empty one rejects a zone that
        // is not in it; price levels follow the same rule.
        assertTrue(OriginZoneIdProductOption(actualData = "300", availableZones = emptyList()).validate().isValid)
        assertFalse(OriginZoneIdProductOption(actualData = "300", availableZones = listOf("100", "200")).validate().isValid)
        assertFalse(PriceLevelProductionOption(availablePriceLevels = listOf(PriceLevel("1")), actualData = PriceLevel("2")).validate().isValid)
        assertTrue(PriceLevelProductionOption(availablePriceLevels = emptyList(), actualData = PriceLevel("2")).validate().isValid)
        // Three passengers is not among the allowed counts 1 and 2.
        assertFalse(PassengerCountProductOption(actualData = 3, availableNumberOfPassengers = listOf(1, 2)).validate().isValid)
        val oneArea = listOf(RelationArea("100", "Zone 100"))
        assertTrue(RelationIdTariffAreaProductOption(actualData = oneArea).validate().isValid)
        // With destinationEnabled, a single area no longer suffices.
        assertFalse(RelationIdTariffAreaProductOption(actualData = oneArea, destinationEnabled = true).validate().isValid)
        // Without a value, the entitlement option fails with the MissingTicketEntitlement code.
        val missing = AuthorizationPermissionProductionOption().validate()
        assertEquals(ErrorCode.MissingTicketEntitlement.code, missing.error?.code)
    }

    @Test
    fun dateTimeOutsideItsLimitsFailsWithAnError() {
        // With only earliestDate set and no value, the option is invalid but carries no error.
        // Only a value before the earliest date gets ProductNotPurchasableAtSelectedDateTime.
        val option = DateTimeProductOption.createDateTimeOption(earliestDate = DateTime(2026, 3, 10, 0, 0))
        assertFalse(option.validate().isValid)
        assertNull(option.validate().error)
        option.setActualData(DateTime(2026, 3, 9, 12, 0))
        assertEquals(ErrorCode.ProductNotPurchasableAtSelectedDateTime.code, option.validate().error?.code)
        option.setActualData(DateTime(2026, 3, 11, 12, 0))
        assertTrue(option.validate().isValid)
    }

    @Test
    fun defaultsFillMissingValuesAndMustMatchForFixedKinds() {
        // validateWithDefaults copies initialData into an empty actualData. When both are set and
        // differ, the target zone fails but the license plate passes, so only some kinds require
        // the two to match.
        val zone = TargetZoneIdProductOption(initialData = "100")
        assertTrue(zone.validateWithDefaults().isValid)
        assertEquals("100", zone.actualData)
        assertFalse(TargetZoneIdProductOption(initialData = "100", actualData = "200").validateWithDefaults().isValid)
        assertTrue(LicensePlateProductOption(initialData = "MA-X 1", actualData = "HD-Y 2").validateWithDefaults().isValid)
    }

    @Test
    fun productIsValidOnlyWhenEveryRequiredOptionIs() {
        // A required option without a value makes the whole product invalid.
        assertTrue(product(listOf(LicensePlateProductOption(actualData = "MA-X 1"))).validate().isValid)
        assertFalse(product(listOf(LicensePlateProductOption())).validate().isValid)
        // The selected child's option stands for the product's option of the same description.
        val child = ChildProduct("EZ-1", customRequiredOptions = listOf(LicensePlateProductOption(actualData = "MA-X 1")))
        assertTrue(product(listOf(LicensePlateProductOption()), child).validate().isValid)
    }

    @Test
    fun optionsKeepTheirKindThroughJson() {
        // Several option kinds go through one round trip, and the decoded list must equal the
        // original element by element, so equality tells both kind and value apart.
        val options = listOf(
            DateTimeProductOption.createFixedNowOption(), StartStopProductOption(type = "stop"),
            PriceLevelProductionOption(availablePriceLevels = listOf(PriceLevel("1")), actualData = PriceLevel("1")),
            RequiredTicketClassProductOption(availableTicketClasses = emptyList()),
        )
        val decoded = Product.fromJson(product(options).toJson())!!
        assertEquals(options, decoded.customRequiredOptions)
    }
}
