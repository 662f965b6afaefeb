/*
 * Turns ISO-8601 text into a DateTime by choosing a java.time parser from the form of the offset,
 * and formats a DateTime back as a UTC ISO instant.
 */
package app.device

import app.logging.LoggerFactory
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone

private val log = LoggerFactory.get("DateTime")

fun parseIso8601 (string: String) : DateTime? {
    // Any failure, including the NoSuchElementException that s.last() throws on an empty string,
    // is logged and becomes null.
    return try {
        parseInstant(string)
    } catch (t: Throwable) {
        log.error("dateTimeFromISO8601", t) { "Exception while trying to parse date from '$string'"}
        null
    }
}

// Strings without an offset are read in the device's default time zone.
private fun parseInstant(s: String) : DateTime {
    val instant = if (s.last() == 'Z') {
        Instant.parse(s)
    } else if (s.contains("+0000")) {
        Instant.parse(s.replace("+0000", "Z"))
    } else if (s.contains("+") || s.substringAfter('T', "").contains("-")) {
        OffsetDateTime.parse(s).toInstant()
    } else {
        val zone = ZoneId.of(TimeZone.getDefault().id)
        LocalDateTime.parse(s).atZone(zone).toInstant()
    }
    // Precision is cut to milliseconds here.
    val d = instant.toEpochMilli() / 1000.0
    return DateTime(d)
}

/** The names DateTimeCodec calls the parser and formatter under. */
fun parseDateTime(string: String): DateTime? = parseIso8601(string)
fun DateTime.format(): String = formatIso8601(this)

fun formatIso8601(dateTime: DateTime) : String {
    // ISO_INSTANT always writes UTC with a trailing Z.
    return DateTimeFormatter.ISO_INSTANT.format(dateTime.toDate().toInstant())
}
