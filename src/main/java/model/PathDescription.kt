/*
 * Holds one step of a path description, with a custom JSON form for its nested Properties. The
 * default serializer handles PathDescription and GuidanceSign, while Properties uses its companion
 * as a hand-written serializer. Deserializing reads known upper-case keys into typed fields and
 * collects every other key into a generic map. Serializing writes the same keys back, so
 * one-element lists become plain strings and are read back as one-element lists. Both directions
 * require the JSON format.
 */
package model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import app.logging.LoggerFactory

/**
 * When decoding, fields absent from the input take these defaults, so a missing index, duration or
 * distance reads as -1 and a missing list reads as empty.
 */
@Serializable
public data class PathDescription(
    val coord: EfaCoord? = null,
    val distanceUp: Int = 0,
    val distanceDown: Int = 0,
    val turnDirection: String? = null,
    val manoeuvre: String? = null,
    val name: String? = null,
    val fromCoordsIndex: Int = -1,
    val toCoordsIndex: Int = -1,
    val skyDirection: Int = -1,
    val duration: Int = -1,
    val cumDuration: Int = -1,
    val distance: Int = -1,
    val cumDistance: Int = -1,
    val addInfo: List<String> = listOf(),
    val guidanceSigns: List<GuidanceSign> = listOf(),
    val properties: Properties? = null
) {
    /**
     * Shows only name, manoeuvre and distance, so two instances that differ elsewhere can print
     * identically.
     */
    override fun toString(): String =
        "PathDescription(name=$name, manoeuvre=$manoeuvre, distance=$distance)"

    @Serializable
    public data class GuidanceSign(
        val type: String,
        val skyDirection: String,
        val text: String,
        val url: String
    )

    @Serializable(with = Properties.Companion::class)
    public data class Properties(
        val indoorType: List<String>?,
        val outdoorType: List<String>?,
        val floorLevelChangeDirection: List<String>?,
        val floorLevelDifference: String?,
        val trackIlluminated: Boolean,
        val map: Map<String, Any>
    ) {
        /**
         * Acts as the serializer named in the annotation above Properties, so every Properties
         * value passes through deserialize and serialize below.
         */
        companion object : KSerializer<Properties> {
            /**
             * Declares a class descriptor with no elements, because both directions work on whole
             * JSON elements rather than field by field.
             */
            @OptIn(ExperimentalSerializationApi::class)
            override val descriptor: SerialDescriptor = buildClassSerialDescriptor("PathDescription.Properties")

            /**
             * Accepts either JSON form: "A" gives ["A"], ["A","B"] gives ["A","B"], and an object
             * gives null.
             */
            private fun parseStringOrArray(element: JsonElement): List<String>? = when(element) {
                is JsonPrimitive -> listOf(element.content)
                is JsonArray -> element.map { it.jsonPrimitive.content }
                else -> null
            }
            /**
             * Mirrors parseStringOrArray on output: ["A"] is written as "A" and ["A","B"] as an
             * array. Callers skip empty lists, so an empty array is not produced from them.
             */
            private fun JsonObjectBuilder.putStringOrArray(key: String, list: List<String>) {
                if (list.size == 1) {
                    put(key, list.single())
                } else {
                    putJsonArray(key) {
                        list.forEach { add(it) }
                    }
                }
            }

            override fun deserialize(decoder: Decoder): Properties {
                // Casting to JsonDecoder throws for any non-JSON decoder.
                val json = (decoder as JsonDecoder).decodeJsonElement().jsonObject
                var indoorType : List<String>? = null
                var outdoorType : List<String>? = null
                var floorLevelChangeDirection : List<String>? = null
                var floorLevelDifference : String? = null
                var trackIlluminated: Boolean = false
                val map : HashMap<String, Any> = HashMap()
                // Routes each key to a typed field; if a key repeats, the later value wins.
                json.forEach { (key, value) ->
                    when(key) {
                        "INDOOR_TYPE" -> indoorType = parseStringOrArray(value)
                        "OUTDOOR_TYPE" -> outdoorType = parseStringOrArray(value)
                        "FLOOR_LEVEL_DIFFERENCE" -> floorLevelDifference = value.jsonPrimitive.content
                        "FLOOR_LEVEL_CHANGE_DIRECTION" -> floorLevelChangeDirection = parseStringOrArray(value)
                        "TRACK_ILLUMINATED" -> trackIlluminated = value.jsonPrimitive.content == "true"
                        else -> when (value) {
                            is JsonPrimitive -> map[key] = value.content
                            is JsonArray ->
                                // keep the array only if every element is a non-null primitive
                                if (value.all { it is JsonPrimitive && it.contentOrNull != null }) {
                                    // Unknown primitives are kept as their content string, so 3
                                    // and "3" both become "3". Arrays holding any object or null
                                    // are dropped entirely.
                                    map[key] = value.map { it.jsonPrimitive.content }
                                }
                            is JsonObject ->
                                LoggerFactory.logger("Properties").warn("Serializer") { "Unsupported type 'JsonObject'" }
                            else -> {}
                        }
                    }
                }

                // ifEmpty swaps an empty HashMap for an empty read-only map.
                return Properties(
                    indoorType,
                    outdoorType,
                    floorLevelChangeDirection,
                    floorLevelDifference,
                    trackIlluminated,
                    map.ifEmpty { mapOf() }
                )
            }

            /**
             * Writes only fields that carry something, so null and empty lists, an empty level
             * difference and a false illumination flag are omitted.
             */
            override fun serialize(encoder: Encoder, value: Properties) {
                val jsonEncoder = encoder as JsonEncoder
                val json = buildJsonObject {
                    if (!value.indoorType.isNullOrEmpty())
                        putStringOrArray("INDOOR_TYPE", value.indoorType)
                    if (!value.outdoorType.isNullOrEmpty())
                        putStringOrArray("OUTDOOR_TYPE", value.outdoorType)
                    if (!value.floorLevelChangeDirection.isNullOrEmpty())
                        putStringOrArray("FLOOR_LEVEL_CHANGE_DIRECTION", value.floorLevelChangeDirection)
                    if (!value.floorLevelDifference.isNullOrEmpty())
                        put("FLOOR_LEVEL_DIFFERENCE", value.floorLevelDifference)
                    // Written as the string "true"; deserialize compares content with "true", so
                    // this value reads back as true and an absent key reads as false.
                    if (value.trackIlluminated)
                        put("TRACK_ILLUMINATED", "true")
                    // Only String and List values from the map are written; values of any other
                    // type are skipped. Each list element is cast to String.
                    value.map.forEach { (key, it) ->
                        when(it) {
                            is String -> put(key, it)
                            is List<*> -> put(key, JsonArray(it.map { JsonPrimitive(it as String) }))
                        }
                    }
                }

                // Writes the built object as a single element, which matches deserialize reading
                // one whole object.
                jsonEncoder.encodeJsonElement(json)
            }
        }
    }
}
