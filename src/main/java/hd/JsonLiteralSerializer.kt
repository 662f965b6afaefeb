/*
 * Serializes JsonLiteral for JSON formats only, because each direction first requires a JSON
 * decoder or encoder. Decoding reads a whole element and rejects anything that is not a literal.
 * Encoding writes quoted literals as strings and literals with an inline descriptor through that
 * descriptor. Any other literal is written as the first primitive its content parses as.
 */
package hd

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object JsonLiteralSerializer : KSerializer<JsonLiteral> {
    /**
     * Declared as a string primitive, even though serialize can also emit numbers and booleans.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("kotlinx.serialization.json.JsonLiteral", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): JsonLiteral {
        val element = decoder.asJsonDecoder().decodeJsonElement()
        if (element !is JsonLiteral)
            throw id.b0_2.f(-1, "Unexpected JSON element, expected JsonLiteral, had ${element::class}", element.toString())
        return element
    }
    override fun serialize(encoder: Encoder, value: JsonLiteral) {
        encoder.verifyJsonEncoder()
        if (value.isString) {
            encoder.encodeString(value.content)
            return
        }
        if (value.coerceToInlineType != null) {
            encoder.encodeInline(value.coerceToInlineType).encodeString(value.content)
            return
        }
        // Unquoted content is written as the first primitive type it parses as
        val asLong = value.content.toLongOrNull()
        // Long is tried first, so "42" is written as the number 42.
        if (asLong != null) {
            encoder.encodeLong(asLong)
            return
        }
        val asULong = value.content.toULongOrNull()
        if (asULong != null) {
            // Only content above Long.MAX_VALUE gets here. For example, "18446744073709551615" is
            // passed as its two's-complement Long, -1, to the ULong inline encoder.
            encoder.encodeInline(ULong.serializer().descriptor).encodeLong(asULong.toLong())
            return
        }
        val asDouble = value.content.toDoubleOrNull()
        if (asDouble != null) {
            // Decimals and exponents such as "1.5" or "1e3" fail both integer parses and land
            // here.
            encoder.encodeDouble(asDouble)
            return
        }
        val asBoolean = value.content.toBooleanStrictOrNull()
        // Only exactly "true" or "false" match; "True" falls through to a string.
        if (asBoolean != null) {
            encoder.encodeBoolean(asBoolean)
            return
        }
        encoder.encodeString(value.content)
    }
}
