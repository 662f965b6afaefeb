/*
 * Lists validity period kinds and writes them as bare integers via the enum's own companion
 * serializer, so the wire value is the declaration position, from Unknown as 0 to Minutes as 5.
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

@Serializable(with = ValidityModelPeriod.Companion::class)
public enum class ValidityModelPeriod {
    /**
     * Must stay first at ordinal 0; reordering or inserting entries changes what stored integers
     * mean.
     */
    Unknown,
    Week,
    Month,
    Day,
    SevenDays,
    Minutes,
    ;

    // Encoded as the ordinal; an ordinal without a matching entry decodes to Unknown.
    public companion object : KSerializer<ValidityModelPeriod> {
        /**
         * A primitive INT descriptor makes formats like JSON emit a plain number.
         */
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("OrderResultTicket.ValidityModelPeriod", PrimitiveKind.INT)

        override fun serialize(encoder: Encoder, value: ValidityModelPeriod) {
            encoder.encodeInt(value.ordinal)
        }

        override fun deserialize(decoder: Decoder): ValidityModelPeriod {
            val ordinal = decoder.decodeInt()
            // Input 3 returns Day; input -1 matches nothing, logs a warning and yields Unknown
            // instead of throwing.
            return ValidityModelPeriod.entries.firstOrNull { it.ordinal == ordinal } ?: run {
                LoggerFactory.logger("OrderResultTicket.Serializer").warn { "Unknown value $ordinal for ValidityModelPeriod." }
                ValidityModelPeriod.Unknown
            }
        }
    }
}
