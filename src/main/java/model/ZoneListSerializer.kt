/*
 * Backs Zone's two zone fields: decoding requires a JSON decoder and reads the raw element tree,
 * while encoding always writes nested string arrays, so a lone-string element comes back out as a
 * one-item array.
 */
package model

import app.logging.LoggerFactory
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** Accepts zones either as nested arrays of strings or as single string values. */
object ZoneListSerializer : KSerializer<List<List<String>>> {
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("zones")

  override fun deserialize(decoder: Decoder): List<List<String>> {
    // A top-level value that is not an array, such as a bare string, decodes to an empty list
    // instead of failing.
    val jsonArray: JsonArray = (decoder as JsonDecoder).decodeJsonElement() as? JsonArray ?: return emptyList()
    if (jsonArray.isEmpty()) {
      return emptyList()
    }
    // Each element is handled on its own: [["A","B"],"C"] gives [[A,B],[C]], and a JSON null
    // element has no content and is dropped; values inside an inner array must be primitives, or
    // jsonPrimitive throws.
    return jsonArray.mapNotNull { element: JsonElement ->
      when (element) {
        is JsonArray -> element.jsonArray.map { value -> value.jsonPrimitive.content }
        is JsonPrimitive -> element.contentOrNull?.let { string -> listOf(string) }
        else -> kotlin.run {
          // Objects reach this branch; they are logged and dropped, so the remaining elements
          // still decode.
          LoggerFactory.logger("Zone.kt").warn { "Unexpected input on zones json." }
          null
        }
      }
    }
  }

  override fun serialize(encoder: Encoder, value: List<List<String>>) {
    ListSerializer(ListSerializer(String.serializer())).serialize(encoder, value)
  }
}
