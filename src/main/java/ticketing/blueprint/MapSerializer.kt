/*
 * Converts JSON to and from a string map for the blueprint description fields. Both directions
 * cast to the JSON decoder and encoder, so it works only under the Json format. Reading and
 * writing are not symmetric for bare primitives.
 */
package ticketing.blueprint

import app.ticketing.extensions.toStringMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads a JSON object as a string map; a bare primitive is stored under "DEFAULT_KEY".
 */
object MapSerializer : KSerializer<Map<String, String>> {

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Map<String, String>")

    override fun deserialize(decoder: Decoder): Map<String, String> {
        // For example, "Ticket" gives {"DEFAULT_KEY": "Ticket"} and 5 gives {"DEFAULT_KEY": "5"}.
        // An array falls to the else branch and gives an empty map.
        when (val element = (decoder as JsonDecoder).decodeJsonElement()) {
            is JsonObject -> return element.toStringMap()
            is JsonPrimitive -> return mapOf("DEFAULT_KEY" to element.content)
            else -> return emptyMap()
        }
    }

    override fun serialize(encoder: Encoder, value: Map<String, String>) {
        return (encoder as JsonEncoder).encodeJsonElement(
            JsonObject(
                value.mapValues {
                    // Every value is written as a JSON string, and the object form is always
                    // written. So a map read from the bare value "Ticket" is written back as
                    // {"DEFAULT_KEY":"Ticket"}.
                    JsonPrimitive(it.value)
                }
            )
        )
    }
}
