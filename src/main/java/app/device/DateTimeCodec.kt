/*
 * Forwards DateTime string conversion to DateTime.format and parseDateTime, which may yield null.
 */
package app.device

public object DateTimeCodec {
    fun format(dateTime: DateTime): String = dateTime.format()

    fun parse(str: String): DateTime? = parseDateTime(str)
}
