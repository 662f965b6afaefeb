package app.device

actual abstract class BaseDateTime (
    actual val epochSeconds: Double) {

    actual abstract val year : Int
    actual abstract val month  : Int
    actual abstract val day   : Int

    /**
     * Positive when this is later than other.
     */
    actual operator fun compareTo(other: DateTime) : Int {
        return this.epochSeconds.compareTo(other.epochSeconds)
    }
    actual abstract fun date (timeZone: String?) : String
    actual abstract fun time (timeZone: String?) : String

    /**
     * Compares calendar fields in the device default zone, so the result can differ in another
     * zone.
     */
    actual fun isSameDate (other: DateTime) : Boolean {
        return this.year == other.year && this.month == other.month && this.day == other.day
    }

    /**
     * Positive when this is after datetime.
     */
    actual fun secondsSince(datetime: DateTime) : Double {
        return this.epochSeconds - datetime.epochSeconds
    }


    actual fun minusSeconds (seconds: Int) : DateTime = DateTime( this.epochSeconds - seconds )
    actual fun plusFractionalSeconds (seconds: Double) : DateTime =
        DateTime(this.epochSeconds + seconds)

    actual fun plusSeconds (seconds: Int) : DateTime {
        return DateTime( this.epochSeconds + seconds )
    }
    actual fun plusSecondsLong (seconds: Long) : DateTime {
        return DateTime( this.epochSeconds + seconds.toDouble() )
    }

    /**
     * Positive when this lies in the past.
     */
    actual fun secondsUntilNow () : Double {
        return DateTime().epochSeconds - this.epochSeconds
    }

    actual override fun equals (other: Any?) : Boolean {
        if (this === other) return true
        if (other !is BaseDateTime) return false

        // Exact Double equality, matching hashCode; 1.0 and 1.0000001 are not equal.
        return this.epochSeconds == other.epochSeconds
    }

    actual override fun hashCode(): Int {
        return this.epochSeconds.hashCode()
    }

    actual override fun toString(): String {
        return DateTimeCodec.format(this as DateTime)
    }
}
