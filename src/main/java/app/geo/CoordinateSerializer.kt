/*
 * Encodes a Coordinate as a two-number list with latitude first, [lat, lon], and decodes the same
 * order back; both directions must keep that order.
 */
package app.geo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object CoordinateSerializer : KSerializer<Coordinate> {
    private val listSerializer = ListSerializer(Double.serializer())
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("net.belteria.common.geo.Coordinate") {
        element("list", listSerializer.descriptor)
    }

    /**
     * Reads only indices 0 and 1: shorter lists throw IndexOutOfBoundsException, longer ones lose
     * their extra values.
     */
    override fun deserialize(decoder: Decoder): Coordinate =
        listSerializer.deserialize(decoder).let { list ->
            Coordinate(list[0], list[1])
        }

    override fun serialize(encoder: Encoder, value: Coordinate) {
        listSerializer.serialize(encoder, listOf(value.lat, value.lon))
    }
}
