/*
 * Builds a log message showing a single DateTime in its string form.
 */
package ticketing

import app.device.DateTime

internal class TimeLog(private val time: DateTime) : () -> String {

    override fun invoke() = "for time: $time"
}
