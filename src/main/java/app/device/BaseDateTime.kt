/*
 * Models an instant as fractional seconds since the Unix epoch; comparison, equality and hashing
 * use only epochSeconds, while calendar fields and date and time strings come from the subclass.
 * Arithmetic never changes the receiver but builds a new DateTime from the shifted seconds.
 */
package app.device

abstract class BaseDateTime (
    val epochSeconds: Double) {

    abstract val year : Int
    abstract val month  : Int
    abstract val day   : Int

    /**
     * Negative when this instant is earlier, so a < b works between instances.
     */
    operator fun compareTo(other: DateTime) : Int {
        return this.epochSeconds.compareTo(other.epochSeconds)
    }
    abstract fun date (timeZone: String?) : String
    abstract fun time (timeZone: String?) : String

    fun isSameDate (other: DateTime) : Boolean {
        return this.year == other.year && this.month == other.month && this.day == other.day
    }

    /**
     * Positive when this instant is later: an instance at 1000.0 measured against one at 940.0
     * gives 60.0.
     */
    fun secondsSince(datetime: DateTime) : Double {
        return this.epochSeconds - datetime.epochSeconds
    }


    fun minusSeconds (seconds: Int) : DateTime = DateTime( this.epochSeconds - seconds )
    fun plusFractionalSeconds (seconds: Double) : DateTime =
        DateTime(this.epochSeconds + seconds)

    fun plusSeconds (seconds: Int) : DateTime {
        return DateTime( this.epochSeconds + seconds )
    }

    operator fun plus (seconds: Int) : DateTime = plusSeconds(seconds)
    fun plusSecondsLong (seconds: Long) : DateTime {
        return DateTime( this.epochSeconds + seconds.toDouble() )
    }

    fun secondsUntilNow () : Double {
        return DateTime().epochSeconds - this.epochSeconds
    }

    /**
     * Any subclass instance with equal epochSeconds counts as equal, which keeps this consistent
     * with hashCode.
     */
    override fun equals (other: Any?) : Boolean {
        if (this === other) return true
        if (other !is BaseDateTime) return false

        return this.epochSeconds == other.epochSeconds
    }

    override fun hashCode(): Int {
        return this.epochSeconds.hashCode()
    }

    override fun toString(): String {
        return DateTimeCodec.format(this as DateTime)
    }
}
