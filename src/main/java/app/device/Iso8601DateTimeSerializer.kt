/*
 * Serializes DateTime as a string, using DateTimeCodec for the text and the built-in String
 * serializer for the encoding.
 */
package app.device

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object Iso8601DateTimeSerializer : KSerializer<DateTime> {
    /**
     * A primitive STRING descriptor lets formats treat the field as one string value.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("ISO8601DateTimeSerializer", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DateTime) {
        String.serializer().serialize(encoder, DateTimeCodec.format(value))
    }

    override fun deserialize(decoder: Decoder): DateTime =
        String.serializer().deserialize(decoder).let {
            // Text that parseDateTime rejects throws an IllegalArgumentException quoting the
            // input, instead of returning null.
            DateTimeCodec.parse(it) ?: throw IllegalArgumentException("Could not parse \"$it\"")
        }
}
