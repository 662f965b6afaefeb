/*
 * Converts a BoundingBox to and from a flat array of doubles for kotlinx.serialization, handing
 * the array work to the built-in DoubleArraySerializer. Decoding reads the whole array first and
 * then picks a constructor by its length. Encoding writes the box's coordinates array unchanged.
 */
package app.geo.codec

import app.common.geojson.BoundingBox
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.DoubleArraySerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

object BoundingBoxSerializer : KSerializer<BoundingBox> {

    private val coordinatesSerializer: KSerializer<DoubleArray> = DoubleArraySerializer()

    /**
     * Reuses the double-array descriptor under the name "BoundingBox", so formats treat the box as
     * a plain list of numbers.
     */
    override val descriptor: SerialDescriptor
        get() = SerialDescriptor(serialName = "BoundingBox", original = coordinatesSerializer.descriptor)

    override fun deserialize(decoder: Decoder): BoundingBox {
        val coordinates = coordinatesSerializer.deserialize(decoder)
        // Only lengths 4 and 6 are accepted, and values reach the constructor in array order; a
        // 5-element array, for example, falls to the else branch and throws.
        return when (coordinates.size) {
            4 -> BoundingBox(
                    coordinates[0],
                    coordinates[1],
                    coordinates[2],
                    coordinates[3])
            6 -> BoundingBox(
                    coordinates[0],
                    coordinates[1],
                    coordinates[2],
                    coordinates[3],
                    coordinates[4],
                    coordinates[5])
            else -> throw SerializationException(
                message = "Expected array of size 4 or 6. " +
                        "Got array of size ${coordinates.size}")
        }
    }

    override fun serialize(encoder: Encoder, value: BoundingBox) {

        coordinatesSerializer.serialize(encoder, value.coordinates)
    }

    /**
     * Declared inside the object, so callers need the object in scope to use it, for example
     * within with(BoundingBoxSerializer).
     */
    fun BoundingBox.toJsonArray(): JsonArray = JsonArray(coordinates.map { JsonPrimitive(it) })

}
