/*
 * Returns new DateTime values shifted by a duration or moved to a month or week start.
 */
package app.ticketing.extensions

import app.device.DateTime

/**
 * Sums whole seconds: days=1, hours=2 adds 93600.
 */
fun DateTime.plusTime(days: Int = 0, hours: Int = 0, minutes: Int = 0, seconds: Int = 0) =
    DateTime(epochSeconds + (days * 86400) + (hours * 3600) + (minutes * 60) + seconds)

fun DateTime.withFirstDayOfMonth() = DateTime(year, month, 1, hour, minute)

fun DateTime.withStartOfWeek(): DateTime {
    // Days elapsed since the first day of the week (day 2)
    val offset = when (dayOfWeek) {
        // Day 1 steps back six days; day 2 and any unlisted value step back none.
        1 -> 6
        3 -> 1
        4 -> 2
        5 -> 3
        6 -> 4
        7 -> 5
        else -> 0
    }
    // Time resets to midnight, unlike withFirstDayOfMonth.
    return DateTime(year, month, day - offset, 0, 0)
}
