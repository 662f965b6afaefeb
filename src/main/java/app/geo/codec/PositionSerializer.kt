/*
 * Converts a Position to and from a flat array of doubles through DoubleArraySerializer, reusing
 * its descriptor under the name "Position".
 */
package app.geo.codec

import app.common.geojson.Position
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.DoubleArraySerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object PositionSerializer : KSerializer<Position> {

    private val coordinatesSerializer: KSerializer<DoubleArray> = DoubleArraySerializer()

    override val descriptor: SerialDescriptor
        get() = SerialDescriptor(serialName = "Position", original = coordinatesSerializer.descriptor)

    override fun deserialize(decoder: Decoder): Position {

        // Unlike the bounding-box serializer, this does no length check; the decoded array goes
        // straight to the Position constructor.
        val coordinates = coordinatesSerializer.deserialize(decoder)
        return Position(coordinates)
    }

    override fun serialize(encoder: Encoder, value: Position) {

        coordinatesSerializer.serialize(encoder, value.coordinates)
    }
}
