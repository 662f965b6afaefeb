/*
 * Checks that DateTime serializes to ISO 8601 UTC text and back, and that DateTimeCodec accepts
 * other offsets and fractional seconds.
 */
package app.device

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DateTimeTest {
    @Test
    fun iso8601RoundTrip() {
        val time = DateTime(2024, 3, 5, 14, 30, "UTC")
        val text = JsonProvider.json.encodeToString(DateTime.serializer(), time)
        assertEquals("\"2024-03-05T14:30:00Z\"", text)
        assertEquals(time, JsonProvider.json.decodeFromString(DateTime.serializer(), text))
        // 16:30 at +02:00 is the same instant as 14:30 UTC.
        assertEquals(time, DateTimeCodec.parse("2024-03-05T16:30:00+02:00"))
        assertEquals(time, DateTimeCodec.parse("2024-03-05T14:30:00.000+0000"))
        assertNull(DateTimeCodec.parse("not a date"))
    }
}
