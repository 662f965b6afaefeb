package ticketing.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Represents an immutable set of product properties with type safety and convenient accessors.
 *
 * @property map Raw key-value storage for product properties
 */
data class Properties(
    val map: Map<String, Any>? = null,
    val validityCondition: ValidityCondition? = null,
    val tariffProductDefault: List<BasicProductInfo>? = null,
    val tariffProductOption: List<BasicProductInfo>? = null
) {
    /**
     * Retrieves the product ID associated with this property set.
     * @return The product ID or null if not present
     */
    val productId: String? get() = map?.get("productID")?.toString()

    /**
     * Retrieves the number of units for this property set.
     * @return The number of units as Int or null if not present
     */
    val numberOfUnits: Int? get() = try {
        // "numberOfUnits" takes precedence over "units_per_trip". Values are held as strings, so
        // {"numberOfUnits": 3} is stored as "3" and parsed back to 3.
        if (map == null) null
        else if (map.containsKey("numberOfUnits")) map["numberOfUnits"].toString().toInt()
        else if (map.containsKey("units_per_trip")) map["units_per_trip"].toString().toInt()
        else null
    } catch (e: NumberFormatException) {
        // A non-numeric value such as "abc" is logged and yields null instead of throwing. Only
        // NumberFormatException is caught here.
        app.logging.LoggerFactory.getLogger("Ticketing").warn { "numberOfUnits or units_per_trip is NaN ${e}" }
        null
    }

    /**
     * Retrieves the total number of units for this property set.
     * @return The total number of units as Int or null if not present
     */
    val totalUnits: Int? get() = map?.get("totalUnits")?.toString()?.toIntOrNull()

    /**
     * Retrieves the price level code for this property set.
     * @return The price level code as String or null if not present
     */
    val priceLevelCode: String? get() = map?.get("priceLevelCode")?.toString()

    val ticketClass: String? get() = map?.get("ticketClass")?.toString()

    /**
     * Retrieves the price level published status.
     * @return The published status as String or null if not present
     */
    val priceLevelPublished: String? get() = map?.get("priceLevelPublished")?.toString()

    /**
     * Retrieves the price level print text.
     * @return The print text as String or null if not present
     */
    val priceLevelPrintText: String? get() = map?.get("priceLevelPrintText")?.toString()

    /**
     * Retrieves the number of travelers/individuals.
     * @return The number of travelers as String or null if not present
     */
    val travellersIndividuals: String? get() = map?.get("travellers_individuals")?.toString()

    /**
     * Retrieves the EAV code.
     * @return The EAV code as String or null if not present
     */
    val eavCode: String? get() = map?.get("EAV Kode")?.toString()

    /**
     * Checks whether the imprintDeviceId flag is set to "true".
     * @return true if imprintDeviceId is "true", false otherwise
     */
    val isImprintDeviceId: Boolean get() = map?.get("imprintDeviceId") == "true"

    /**
     * Retrieves the validity duration for activation.
     * @return The validity duration as String or null if not present
     */
    val validityForActivation: String? get() = map?.get("validityForActivation")?.toString()

    /**
     * Custom serializer for handling the heterogeneous nature of Properties
     */
    companion object Serializer : KSerializer<Properties> {

        // The descriptor declares no elements. The wire shape is defined only by the JSON handling
        // in deserialize and serialize.
        override val descriptor: SerialDescriptor =
            buildClassSerialDescriptor("Properties")

        /**
         * Deserializes a JSON structure into a Properties object.
         * Handles validityCondition and the tariffProduct lists, and collects the remaining entries into the properties map.
         */
        override fun deserialize(decoder: Decoder): Properties {
            // Only JSON input is supported. The decoder is cast to JsonDecoder, so any other
            // format fails with ClassCastException before a field is read.
            val data = (decoder as JsonDecoder).decodeJsonElement().jsonObject
            // The lenient config lets nested objects carry unknown fields and coerces invalid
            // values to defaults rather than failing the whole decode.
            val deserial = Json { encodeDefaults = true; ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

            var validityCondition: ValidityCondition? = null
            var tariffProductDefault: MutableList<BasicProductInfo>? = null
            var tariffProductOption: MutableList<BasicProductInfo>? = null
            var props: MutableMap<String, Any>? = null

            data.forEach { (key, value) ->
                when (key) {
                    "validityCondition" -> {
                        // Decoding as nullable lets an explicit JSON null leave validityCondition
                        // unset.
                        validityCondition = deserial.decodeFromJsonElement<ValidityCondition?>(value)
                    }
                    "tariffProductDefault" -> {
                        tariffProductDefault = value.jsonArray.map {
                            deserial.decodeFromJsonElement<BasicProductInfo>(it)
                        }.toMutableList()
                    }
                    "tariffProductOption" -> {
                        tariffProductOption = value.jsonArray.map {
                            deserial.decodeFromJsonElement<BasicProductInfo>(it)
                        }.toMutableList()
                    }
                    else -> {
                        // The map is created on the first untyped key. A payload holding only the
                        // three typed keys yields map == null, and serialize then writes nothing
                        // extra.
                        if (props == null) props = hashMapOf()
                        when (value) {
                            is JsonPrimitive -> props?.put(key, value.content)
                            is JsonArray -> {
                                // An array is kept only if every element is a non-null primitive,
                                // stored as a list of content strings. An empty array passes the
                                // check and is stored as an empty list. Any other array is logged
                                // and its key is dropped.
                                if (value.all { it is JsonPrimitive && it.contentOrNull != null }) {
                                    props?.put(
                                        key,
                                        value.map { it.jsonPrimitive.content }
                                    )
                                } else {
                                    app.logging.LoggerFactory.getLogger("Properties").warn("Serializer") {
                                        "Unsupported type inside a JsonArray in the properties - Key: ${key}"
                                    }
                                }
                            }

                            is JsonObject -> {
                                // Nested objects are logged and dropped, so they do not survive a
                                // decode/encode round trip.
                                app.logging.LoggerFactory.getLogger("Properties").warn("Serializer") {
                                    "Unsupported type 'JsonObject' - Key: ${key}"
                                }
                            }
                        }
                    }
                }
            }
            return Properties(props, validityCondition, tariffProductDefault, tariffProductOption)
        }

        /**
         * Serializes Properties object to a JSON structure.
         * Includes validityCondition, tariffProduct lists, and properties map.
         */
        override fun serialize(encoder: Encoder, value: Properties) {
            val jsonEncoder = encoder as JsonEncoder
            val serial = Json { encodeDefaults = true; ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
            // A hash map is used, so key order in the output does not follow the input.
            val map: MutableMap<String, JsonElement> = hashMapOf()

            value.validityCondition?.let {
                map["validityCondition"] = serial.encodeToJsonElement(it)
            }
            value.tariffProductDefault?.let {
                map["tariffProductDefault"] = JsonArray(it.map { productInfo ->
                    serial.encodeToJsonElement(productInfo)
                })
            }
            value.tariffProductOption?.let {
                map["tariffProductOption"] = JsonArray(it.map { productInfo ->
                    serial.encodeToJsonElement(productInfo)
                })
            }
            // Map values are expected to be either a String or a List of Strings, the two shapes
            // deserialize produces. Map entries are written after the typed keys, so a raw key
            // with the same name would replace them.
            value.map?.forEach { (key, v) ->
                if (v is String) map[key] = JsonPrimitive(v)
                else map[key] = JsonArray((v as List<*>).map { JsonPrimitive(it as String) })
            }
            jsonEncoder.encodeJsonElement(JsonObject(map))
        }
    }
}
