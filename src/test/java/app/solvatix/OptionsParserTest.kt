/*
 * Feeds small JSON objects to OptionsParser and checks the product options it builds. Each parser
 * method reads its own key and returns null when that key is absent. `Hidden` makes an option
 * invisible. Where several values are offered, the tests expect the last one as the initial data.
 */
package app.solvatix

import app.device.DateTime
import app.ticketing.extensions.plusTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ticketing.DateTimeProductOption.DateTimeOptionType
import ticketing.PriceLevel
import ticketing.validate
import ticketing.blueprint.ChildProductBlueprint
import ticketing.data.RelationArea

class OptionsParserTest {
    private val parser = OptionsParser()
    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject

    @Test
    fun validFromOfAProductListEntry() {
        // A hidden entry with one fixed value yields a fixed date-time option that is neither
        // visible nor enabled.
        val fixed = parser.validFromOption(json("""{"ValidFrom":{"Hidden":true,"Values":[{"Value":"2026-05-01T00:00:00"}]}}"""), false)!!
        assertEquals(DateTimeOptionType.FIXED_DATE_TIME, fixed.type)
        assertFalse(fixed.isVisible || fixed.isEnabled)
        assertEquals(DateTimeOptionType.FIXED_NOW, parser.validFromOption(json("""{"ValidFrom":{"PreSale":"now"}}"""), false)!!.type)
        // A `30d` presale bounds the chosen date. Ten days ahead validates and forty days ahead
        // does not.
        val presale = parser.validFromOption(json("""{"ValidFrom":{"Type":"date","PreSale":"30d"}}"""), false)!!
        presale.setActualData(DateTime().plusTime(days = 10))
        assertTrue(presale.validate().isValid)
        presale.setActualData(DateTime().plusTime(days = 40))
        assertFalse(presale.validate().isValid)
        // Without a `ValidFrom` key there is no option.
        assertNull(parser.validFromOption(json("{}"), false))
    }

    @Test
    fun priceLevelsComeFromTheChildProducts() {
        val children = listOf(ChildProductBlueprint(priceLevels = listOf("1", "City")), ChildProductBlueprint(priceLevels = listOf("2", "Region")))
        // The levels come from the children's `priceLevels` pairs, in order. The JSON entry only
        // sets visibility.
        val option = parser.priceLevelOption(json("""{"PriceLevel":{"Hidden":true}}"""), children)!!
        assertEquals(listOf(PriceLevel("1", "City"), PriceLevel("2", "Region")), option.availablePriceLevels)
        // The last child's level becomes the initial one.
        assertEquals(PriceLevel("2", "Region"), option.initialData)
        assertFalse(option.isVisible)
    }

    @Test
    fun hiddenNullAndBareEntries() {
        val holder = parser.ticketHolderOption(json("""{"TicketHolder":{"Hidden":true,"Count":2}}"""))!!
        assertFalse(holder.isVisible)
        // `Count` becomes the number of passengers.
        assertEquals(2, holder.numberOfPassengers)
        // A null entry still yields an option, and it is visible; only a missing key gives null.
        assertTrue(parser.ticketHolderOption(json("""{"TicketHolder":null}"""))!!.isVisible)
        assertNull(parser.ticketHolderOption(json("{}")))
        // A bare string value becomes the actual data of an option that is not visible.
        val number = parser.productNumberOption(json("""{"ProductNumber":"4711"}"""))!!
        assertEquals("4711", number.actualData)
        assertFalse(number.isVisible)
        val relation = parser.relationOption(json("""{"RelationId":{"Type":"value","Values":[{"Value":"100","Name":"City"},{"Value":"200","Name":"Region"}]}}"""))
        // Of the two relation values, the second, "200"/"Region", becomes the initial data.
        assertEquals(RelationArea("200", "Region"), relation!!.initialData)
    }
}
