/*
 * Lazy log message that embeds the string form of the check-in data.
 */
package app.controller

private class LogCheckIn(private val checkInData: CheckInData) : () -> Any {
    override fun invoke() = "checkIn($checkInData)"
}
