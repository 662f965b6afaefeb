/*
 * Lists expiry day types and writes them as bare integers via the enum's own companion serializer,
 * so the wire value is the declaration position, from Unknown as 0 to Any as 4.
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

@Serializable(with = ValidityModelExpiry.Companion::class)
public enum class ValidityModelExpiry {
    /**
     * Must stay first at ordinal 0; reordering or inserting entries changes what stored integers
     * mean.
     */
    Unknown,
    WorkingDay,
    Saturday,
    SundayAndHoliday,
    Any,
    ;

    // Encoded as the ordinal; an ordinal without a matching entry decodes to Unknown.
    public companion object : KSerializer<ValidityModelExpiry> {
        /**
         * A primitive INT descriptor makes formats like JSON emit a plain number.
         */
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("OrderResultTicket.ValidityModelExpiry", PrimitiveKind.INT)

        override fun serialize(encoder: Encoder, value: ValidityModelExpiry) {
            encoder.encodeInt(value.ordinal)
        }

        override fun deserialize(decoder: Decoder): ValidityModelExpiry {
            val ordinal = decoder.decodeInt()
            // Input 2 returns Saturday; input 7 matches nothing, logs a warning and yields Unknown
            // instead of throwing.
            return ValidityModelExpiry.entries.firstOrNull { it.ordinal == ordinal } ?: run {
                LoggerFactory.logger("OrderResultTicket.Serializer").warn { "Unknown value $ordinal for ValidityModelExpiry." }
                ValidityModelExpiry.Unknown
            }
        }
    }
}
