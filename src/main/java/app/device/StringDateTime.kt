/*
 * Lets any string be parsed to a DateTime, or null, through DateTimeCodec.
 */
package app.device

fun String.toDateTime() : DateTime? {
    return DateTimeCodec.parse(this)
}
