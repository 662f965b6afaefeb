/*
 * Writes a string-to-string map as a flat JSON object and reads one back. It works only with JSON
 * formats: both directions cast to JsonEncoder or JsonDecoder, so any other encoder fails with a
 * ClassCastException.
 */
package app.ticket

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

object PropertiesSerializer : KSerializer<Map<String, String>> {

    override val descriptor =
        buildClassSerialDescriptor("Properties")

    override fun serialize(
        encoder: Encoder,
        value: Map<String, String>
    ) {
        (encoder as JsonEncoder)
            .encodeJsonElement(
                JsonObject(
                    value.mapValues {
                        // Each value becomes a JSON string primitive, so a map entry a→1 is
                        // written as "a":"1".
                        JsonPrimitive(it.value)
                    }
                )
            )
    }

    override fun deserialize(
        decoder: Decoder
    ): Map<String, String> {

        // jsonObject throws if the decoded element is not a JSON object, for example an array.
        val properties =
            (decoder as JsonDecoder)
                .decodeJsonElement()
                .jsonObject

        // Only primitive values are kept; nested objects and arrays are skipped
        return properties.entries.mapNotNull {
            val value = it.value
            if (value is JsonPrimitive)
                // content gives the primitive's text without quotes, so 5 becomes "5", true
                // becomes "true" and a JSON null becomes "null".
                it.key to value.content
            else
                null
        }.toMap()
    }

}
