/*
 * Holds the properties of a stop and converts them to and from a flat JSON object by hand, through
 * the companion serializer. Serialization builds a map of only the fields that are set. It uses
 * upper-case keys for the STOP_ fields and spreads the tariff zones and the free-form map into
 * top-level keys. Deserialization walks the object's keys and routes each one to a named field, a
 * tariff zone or the catch-all map. Both directions cast the encoder or decoder to its Json
 * variant, so only the Json format works. Decoded objects hold empty strings and lists where a
 * value was absent, and serialization omits those just as it omits nulls.
 */
package model

import app.logging.LoggerFactory
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.*

data class StopProperties(
    val distance: Double = -1.0,
    val occupancy: String? = null,
    val coordInfoDetails: CoordInfoDetails? = null,
    val downloads: List<Download>? = null,
    val areaGid: String? = null,
    val stopGlobalId: String? = null,
    val stopId: String? = null,
    val stopMajorMeans: String? = null,
    val stopMeansList: List<Int>? = null,
    val stopNameWithPlace: String? = null,
    val stopSurroundingMap: List<String>? = null,
    val stopTariffZones: Map<String, List<String>>? = null,
    val map: Map<String, Any> = emptyMap()
) {
    companion object PropertiesSerializer : KSerializer<StopProperties> {

        /**
         * The descriptor declares no elements, so the JSON shape is set entirely by the serialize
         * and deserialize bodies.
         */
        override val descriptor: SerialDescriptor = kotlinx.serialization.descriptors.buildClassSerialDescriptor("Properties")

        override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: StopProperties) {
            // With any non-JSON format this cast throws ClassCastException.
            val output = encoder as JsonEncoder
            // Nested CoordInfoDetails and Download values are encoded through this local instance
            // rather than through the encoder's own configuration.
            val json = Json {
                isLenient = true
                ignoreUnknownKeys = true
                coerceInputValues = true
                allowTrailingComma = true
            }
            // This is a HashMap, so the key order of the written object does not follow the order
            // of the checks below.
            val element: MutableMap<String, JsonElement> = hashMapOf()
            // A negative distance, such as the default -1.0, means unset and is left out, while
            // 0.0 is written.
            if (value.distance >= 0) {
                element["distance"] = JsonPrimitive(value.distance)
            }
            // Null and empty strings are both omitted, so an empty occupancy leaves no key in the
            // output.
            if (value.occupancy.isNullOrEmpty().not()) {
                element["occupancy"] = JsonPrimitive(value.occupancy)
            }
            if (value.coordInfoDetails != null) {
                element["coordInfoDetails"] = json.encodeToJsonElement(CoordInfoDetails.serializer(), value.coordInfoDetails)
            }
            if (value.downloads.isNullOrEmpty().not()) {
                element["downloads"] = json.encodeToJsonElement(ListSerializer(Download.serializer()), value.downloads!!)
            }
            if (value.stopGlobalId.isNullOrEmpty().not()) {
                element["STOP_GLOBAL_ID"] =  JsonPrimitive(value.stopGlobalId)
            }
            if (value.areaGid.isNullOrEmpty().not()) {
                element["areaGid"] =  JsonPrimitive(value.areaGid)
            }
            if (value.stopId.isNullOrEmpty().not()) {
                element["stopId"] =  JsonPrimitive(value.stopId)
            }
            if (value.stopMajorMeans.isNullOrEmpty().not()) {
                element["STOP_MAJOR_MEANS"] =  JsonPrimitive(value.stopMajorMeans)
            }
            if (value.stopMeansList.isNullOrEmpty().not()) {
                element["STOP_MEANS_LIST"] =  value.stopMeansList!!.map { JsonPrimitive(it) }.let(::JsonArray)
            }
            if (value.stopNameWithPlace.isNullOrEmpty().not()) {
                element["STOP_NAME_WITH_PLACE"] =  JsonPrimitive(value.stopNameWithPlace)
            }
            if (value.stopSurroundingMap.isNullOrEmpty().not()) {
                element["STOP_SURROUNDING_MAP"] =  value.stopSurroundingMap!!.map { JsonPrimitive(it) }.let(::JsonArray)
            }
            // Each zone becomes its own top-level key, e.g. zone "A" with ["1","2"] is written as
            // "STOP_TARIFF_ZONES:A": ["1","2"].
            value.stopTariffZones?.forEach { key, value ->
                element["STOP_TARIFF_ZONES:$key"] = value.map { JsonPrimitive(it) }.let(::JsonArray)
            }
            // These entries are written last, so a key equal to one of the named keys replaces
            // that field's output. Each value must be a String or a List of Strings, because
            // anything else fails the casts with ClassCastException.
            value.map.forEach { (key, mapValue) ->
                element[key] = when (val value = mapValue) {
                    is String -> JsonPrimitive(value)
                    else -> (mapValue as List<*>).map { JsonPrimitive(it as String) }.let(::JsonArray)
                }
            }
            output.encodeJsonElement(JsonObject(element))
        }

        override fun deserialize(decoder: Decoder): StopProperties {
            val input = decoder as JsonDecoder
            // This instance decodes the nested coordInfoDetails and downloads values.
            val json = Json {
                isLenient = true
                ignoreUnknownKeys = true
                coerceInputValues = true
                allowTrailingComma = true
            }
            val jsonObject = input.decodeJsonElement().jsonObject
            // These defaults differ from the constructor's: an absent distance decodes as 0.0, and
            // absent strings and lists decode as empty, never null. Only coordInfoDetails can stay
            // null.
            var distance = 0.0
            var occupancy = ""
            var coordinfodetails: CoordInfoDetails? = null
            var downloads: List<Download> = listOf()
            var stopGlobalId = ""
            var areaGid = ""
            var stopId = ""
            var stopMajorMeans = ""
            var stopMeansList: List<Int> = listOf()
            var stopNameWithPlace = ""
            var stopSurroundingMap: List<String> = listOf()
            val stopTariffZones: MutableMap<String, List<String>> = hashMapOf()
            val map: MutableMap<String, Any> = hashMapOf()
            // No key is ignored: any name not matched by a branch falls through to the tariff-zone
            // or catch-all handling in else.
            jsonObject.forEach { (key, value) ->
                when (key) {
                    "distance" -> distance = value.jsonPrimitive.double
                    "occupancy" -> occupancy = value.jsonPrimitive.content
                    "coordInfoDetails" -> {
                        // A failure here is swallowed and leaves the field null, while the other
                        // branches let parse errors propagate, e.g. a non-numeric distance or a
                        // downloads value that is not a list of Download objects.
                        runCatching {
                            coordinfodetails = json.decodeFromJsonElement(CoordInfoDetails.serializer(), value)
                        }
                    }
                    "downloads" -> {
                        downloads = json.decodeFromJsonElement(ListSerializer(elementSerializer = Download.serializer()), value)
                    }
                    "STOP_GLOBAL_ID" -> {
                        // jsonPrimitive throws IllegalArgumentException when the value is an array
                        // or object, and the same holds for each scalar field here.
                        stopGlobalId = value.jsonPrimitive.content
                    }
                    "areaGid" -> {
                        areaGid = value.jsonPrimitive.content
                    }
                    "stopId" -> {
                        stopId = value.jsonPrimitive.content
                    }
                    "STOP_MAJOR_MEANS" -> {
                        stopMajorMeans = value.jsonPrimitive.content
                    }
                    "STOP_MEANS_LIST" -> {
                        // Reads an array or a comma-separated string, so "1,5,7" gives [1, 5, 7]. A
                        // non-numeric part throws NumberFormatException.
                        stopMeansList = when (value) {
                            is JsonArray -> value.map { it.jsonPrimitive.content.toInt() }
                            else -> value.jsonPrimitive.content.split(",").map(String::toInt)
                        }
                    }
                    "STOP_NAME_WITH_PLACE" -> {
                        stopNameWithPlace = value.jsonPrimitive.content
                    }
                    "STOP_SURROUNDING_MAP" -> {
                        // A single string becomes a one-element list. An object is logged and
                        // skipped, which leaves the list empty.
                        when (value) {
                            is kotlinx.serialization.json.JsonPrimitive -> {
                                stopSurroundingMap = listOf(value.content)
                            }
                            is kotlinx.serialization.json.JsonObject -> {
                                LoggerFactory.getLogger("Properties").warn("Serializer") { "STOP_SURROUNDING_MAP. Unsupported type 'JsonObject'" }
                            }
                            is JsonArray -> {
                                stopSurroundingMap = value.map { it.jsonPrimitive.content }
                            }
                        }
                    }
                    else -> {
                        // The prefix is matched without the colon, so a bare "STOP_TARIFF_ZONES"
                        // key keeps its full name and is written back as
                        // "STOP_TARIFF_ZONES:STOP_TARIFF_ZONES".
                        if (key.startsWith("STOP_TARIFF_ZONES")) {
                            val newName = key.removePrefix("STOP_TARIFF_ZONES:")
                            // An object value is not dropped: its zone name is stored with an
                            // empty list.
                            val content = when (value) {
                                is kotlinx.serialization.json.JsonPrimitive -> listOf(value.content)
                                is JsonArray -> value.map { it.jsonPrimitive.content }
                                else -> emptyList()
                            }
                            stopTariffZones[newName] = content
                        } else {
                            when (value) {
                                is kotlinx.serialization.json.JsonPrimitive -> {
                                    // JsonNull is also a JsonPrimitive, so a JSON null is stored
                                    // as the string "null".
                                    map[key] = value.content
                                }
                                is JsonArray -> {
                                    // An array is kept only if every element is a non-null
                                    // primitive. For example, ["a", null] is dropped entirely, and
                                    // so is an array holding nested arrays or objects.
                                    if (value.all { it is JsonPrimitive && it.contentOrNull != null }) {
                                        map[key] = value.map { it.jsonPrimitive.content }
                                    }
                                }
                                is kotlinx.serialization.json.JsonObject -> {
                                    // Objects in the catch-all branch are logged and not stored.
                                    LoggerFactory.getLogger("Properties").warn("Serializer") { "Unsupported type 'JsonObject'" }
                                }
                            }
                        }
                    }
                }
            }
            // Empty strings and lists are passed through as they are, and serialize leaves them
            // out again on output.
            return StopProperties(
                distance = distance,
                occupancy = occupancy,
                coordInfoDetails = coordinfodetails,
                downloads = downloads,
                stopGlobalId = stopGlobalId,
                areaGid = areaGid,
                stopId = stopId,
                stopMajorMeans = stopMajorMeans,
                stopMeansList = stopMeansList,
                stopNameWithPlace = stopNameWithPlace,
                stopSurroundingMap = stopSurroundingMap,
                stopTariffZones = stopTariffZones,
                map = map
            )
        }

    }

    // Printed under the serial name "Properties".
    override fun toString(): String =
        "Properties(distance=$distance, occupancy=$occupancy, coordInfoDetails=$coordInfoDetails, downloads=$downloads" +
            ", areaGid=$areaGid, stopGlobalId=$stopGlobalId, stopId=$stopId, stopMajorMeans=$stopMajorMeans" +
            ", stopMeansList=$stopMeansList, stopNameWithPlace=$stopNameWithPlace, stopSurroundingMap=$stopSurroundingMap" +
            ", stopTariffZones=$stopTariffZones, map=$map)"

}
