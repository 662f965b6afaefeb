/*
 * Gives the epoch-seconds instant its calendar view and text forms. Constructors turn calendar
 * fields, a Date or the current clock into seconds, and getters and formatters turn seconds back
 * through java.util Date and Calendar. Field getters and format() use the device default zone,
 * while date and time take an optional zone name.
 */
package app.device

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

@Serializable(with = Iso8601DateTimeSerializer::class)
class DateTime : BaseDateTime {

    /**
     * Date().time is in milliseconds, so the current time keeps millisecond precision.
     */
    constructor(): this(Date().time / 1000.0)

    companion object {

        fun epochSecondsOf(year: Int, month: Int, day: Int, hour: Int, minute: Int, timeZone: String?) : Double {
            // TimeZone.getTimeZone returns GMT for an unrecognised ID, so a mistyped zone name
            // yields GMT.
            val cal = if (timeZone != null) GregorianCalendar(TimeZone.getTimeZone(timeZone)) else GregorianCalendar()
            // Zeroing the calendar first clears seconds and milliseconds, so the result always
            // falls on a whole minute.
            cal.timeInMillis = 0
            // Month is 1-based here: 3 is passed to Calendar as index 2.
            cal.set(year, month - 1, day, hour, minute)
            return cal.timeInMillis / 1000.0
        }
    }

    /**
     * Each getter builds a new default-zone Calendar from the current value.
     */
    override val year : Int
        get() = this.toCalendar().get(Calendar.YEAR)

    /**
     * Calendar months start at 0, so 1 is added to give 1 to 12.
     */
    override val month: Int
        get() = this.toCalendar().get(Calendar.MONTH) + 1

    override val day: Int
        get() = this.toCalendar().get(Calendar.DAY_OF_MONTH)

    val hour: Int
        get() = this.toCalendar().get(Calendar.HOUR_OF_DAY)

    val minute: Int
        get() = this.toCalendar().get(Calendar.MINUTE)

    /**
     * Returns yyyyMMdd; a null or blank zone falls back to the device default zone.
     */
    // The names the EFA requests format the date under.
    fun formatDate(timeZone: String? = null): String = date(timeZone)
    fun toDateString(timeZone: String?): String = date(timeZone)
    /**
     * Passes no zone, so the device default zone is used.
     */
    fun formatTime(): String = time(null)
    fun toTimeString(timeZone: String?): String = time(timeZone)

    override fun date (timeZone: String?) : String {
        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
        if (timeZone != null && timeZone.isNotBlank()) { dateFormat.timeZone = TimeZone.getTimeZone(timeZone) }
        return dateFormat.format(this.toDate())
    }

    override fun time (timeZone: String?) : String {
        // HHmm gives a 24-hour time, such as 0905 for 9:05, in the given zone or the default one.
        val dateFormat = SimpleDateFormat("HHmm", Locale.US)
        if (timeZone != null && timeZone.isNotBlank()) { dateFormat.timeZone = TimeZone.getTimeZone(timeZone) }
        return dateFormat.format(this.toDate())
    }

    fun format2(format: String): String = format(format)

    /**
     * Uses the device default zone; the pattern follows SimpleDateFormat, so an invalid pattern
     * throws IllegalArgumentException.
     */
    fun format(format: String) : String {
        val dateFormat = SimpleDateFormat(format, Locale.US)
        return  dateFormat.format(this.toDate())
    }

    val dayOfWeek : Int
        get() = this.toCalendar().get(Calendar.DAY_OF_WEEK)

    private fun toCalendar() : Calendar {
        val cal = Calendar.getInstance()
        cal.time = this.toDate()
        return cal
    }

    fun toDate() : Date {
        // toLong truncates toward zero, so 1.9999 seconds becomes 1999 milliseconds.
        return Date((this.epochSeconds * 1000.0).toLong())
    }

    override fun toString(): String {
        return DateTimeCodec.format(this)
    }

    constructor(epochSeconds: Double) : super(epochSeconds)

    constructor(year: Int, month: Int, day: Int, hour: Int, minute: Int)
        : super(Companion.epochSecondsOf(year, month, day, hour, minute, null))

    constructor(year: Int, month: Int, day: Int, hour: Int, minute: Int, timeZone: String?)
        : this(Companion.epochSecondsOf(year, month, day, hour, minute, timeZone))

    constructor(date: Date) : this(date.time / 1000.0)

    /** Today, in the device default zone, at the given time. */
    constructor(hour: Int, minute: Int) : this(DateTime().year, DateTime().month, DateTime().day, hour, minute)
}
