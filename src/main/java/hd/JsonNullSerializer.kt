/*
 * Reads and writes the JsonNull singleton for JSON formats only. Decoding accepts nothing but a
 * null literal, and encoding always writes null.
 */
package hd

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

public object JsonNullSerializer : KSerializer<JsonNull> {
    override val descriptor: SerialDescriptor = buildSerialDescriptor("kotlinx.serialization.json.JsonNull", SerialKind.ENUM)
    override fun deserialize(decoder: Decoder): JsonNull {
        decoder.verifyJsonDecoder()
        // decodeNotNullMark is true when the next token is not null, so any other value is
        // rejected before decodeNull consumes the token.
        if (decoder.decodeNotNullMark()) throw id.x_2("Expected 'null' literal")
        decoder.decodeNull()
        return JsonNull
    }
    override fun serialize(encoder: Encoder, value: JsonNull) {
        encoder.verifyJsonEncoder()
        encoder.encodeNull()
    }
}
