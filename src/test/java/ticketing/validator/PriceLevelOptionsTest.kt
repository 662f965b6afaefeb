/*
 * Tests how tariff validators build price-level options from blueprint JSON. createProductOptions
 * reads an object of option definitions directly, while createDefaultProductOptions takes a
 * ParentProductBlueprint plus an object whose keys name the options to build. AVV splits
 * comma-separated descriptor entries into zones and triples. RVV and AAC take levels only from the
 * children that have them.
 */
package ticketing.validator

import app.device.DateTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import ticketing.OriginZoneIdProductOption
import ticketing.PriceLevel
import ticketing.PriceLevelProductionOption
import ticketing.blueprint.ChildProductBlueprint
import ticketing.blueprint.ParentProductBlueprint

class PriceLevelOptionsTest {
    /**
     * Each Descriptor entry is one string of three comma-separated parts.
     */
    private val descriptorLevel = buildJsonObject {
        put("Type", "descriptor")
        putJsonArray("Descriptor") { add("A,1001,Zone 1"); add("B,1002,Zone 2") }
    }

    private fun blueprint(vararg children: ChildProductBlueprint, required: JsonObject? = null) =
        ParentProductBlueprint(validFrom = DateTime(), childProducts = children.toList(), customOptionsRequiredBlueprint = required)

    /**
     * Builds an object with an empty object for each name, so only the key names are supplied.
     */
    private fun keys(vararg names: String) = buildJsonObject { names.forEach { putJsonObject(it) {} } }

    @Test
    fun avvDescriptorEntriesAreSplitAtCommas() {
        val validator = AVVTariffValidator()
        // The second part of each entry becomes a zone id, and the first entry's id becomes the
        // initial value.
        val origin = validator.createProductOptions(null, buildJsonObject { put("PriceLevel", descriptorLevel) }, false)
            .filterIsInstance<OriginZoneIdProductOption>().single()
        assertEquals(listOf("1001", "1002"), origin.availableZones)
        assertEquals("1001", origin.initialData)

        val level = validator.createDefaultProductOptions(
            blueprint(required = buildJsonObject { put("PriceLevel", descriptorLevel) }), keys("PriceLevel"), false,
        ).filterIsInstance<PriceLevelProductionOption>().single()
        // The level option keeps all three parts of each entry as a Triple, in entry order.
        assertEquals(listOf(Triple("A", "1001", "Zone 1"), Triple("B", "1002", "Zone 2")), level.descriptor)
    }

    @Test
    fun childrenWithoutLevelsAreSkippedWhenOthersHaveThem() {
        // Only child 1 has first-class levels and a passenger type, so the level option is built
        // from child 1 alone, and the two requested keys yield two options in all.
        val rvv = RVVTariffValidator().createDefaultProductOptions(
            blueprint(ChildProductBlueprint(efaId = "1", firstClass = listOf("1", "first"), passengerType = listOf("adult")),
                ChildProductBlueprint(efaId = "2")),
            keys("PriceLevel", "PassengerType"), false,
        )
        assertEquals(listOf(PriceLevel("1", "first")), rvv.filterIsInstance<PriceLevelProductionOption>().single().availablePriceLevels)
        assertEquals(2, rvv.size)

        // AAC reads the children's priceLevels instead, and child 2 without levels adds nothing.
        val aac = AACTariffValidator().createDefaultProductOptions(
            blueprint(ChildProductBlueprint(efaId = "1", priceLevels = listOf("3")), ChildProductBlueprint(efaId = "2")),
            keys("PriceLevel"), false,
        )
        assertEquals(listOf("3"), aac.filterIsInstance<PriceLevelProductionOption>().single().availablePriceLevels.map { it.value })
    }
}
