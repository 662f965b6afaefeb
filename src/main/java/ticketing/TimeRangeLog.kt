/*
 * Builds a log message showing a start and end DateTime range.
 */
package ticketing

import app.device.DateTime

internal class TimeRangeLog(private val start: DateTime, private val end: DateTime) : () -> String {

    override fun invoke() = "...for time: $start- $end..."
}
