/*
 * Ticket kinds whose companion object is also their serializer, mapping each constant to and from
 * its position in the declaration.
 */
package ticketing.shop

import app.logging.LoggerFactory
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** The kind of an ordered ticket, sent as its ordinal; values it doesn't know read as Unknown. */
@Serializable(with = TicketType.Companion::class)
enum class TicketType {
    /**
     * The declaration order is the wire format: Unknown is 0, Ticket is 1 and so on up to Refund
     * at 8. Reordering or inserting a constant changes the meaning of numbers already sent or
     * stored.
     */
    Unknown,
    Ticket,
    Canceled,
    Voucher,
    AboTicket,
    AboCanceled,
    CiBo,
    NewTrip,
    Refund;

    companion object : KSerializer<TicketType> {
        /**
         * The INT primitive descriptor matches the encodeInt and decodeInt calls below.
         */
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("OrderResultTicket.TicketType", PrimitiveKind.INT)

        override fun serialize(encoder: Encoder, value: TicketType) = encoder.encodeInt(value.ordinal)

        override fun deserialize(decoder: Decoder): TicketType {
            val ordinal = decoder.decodeInt()
            // An int outside 0..8, such as 9 or -1, gets null from getOrNull and becomes Unknown,
            // with a warning logged and no exception thrown.
            return entries.getOrNull(ordinal) ?: Unknown.also {
                LoggerFactory.getLogger("OrderResultTicket.Serializer").warn { "Unknown value $ordinal for TicketType." }
            }
        }
    }
}
