/*
 * Encodes a Coordinate2d as a list of two doubles, [x, y], and decodes it back, so the point
 * appears as a plain array in the serialized form.
 */
package app.geo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object Coordinate2dSerializer : KSerializer<Coordinate2d> {
    private val listSerializer = ListSerializer(Double.serializer())
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("net.belteria.common.geo.Coordinate2d") {
        element("list", listSerializer.descriptor)
    }

    /**
     * Only the first two entries are read; a list with fewer than two throws
     * IndexOutOfBoundsException and any extra values are dropped.
     */
    override fun deserialize(decoder: Decoder): Coordinate2d =
        listSerializer.deserialize(decoder).let { list ->
            Coordinate2d(list[0], list[1])
        }

    override fun serialize(encoder: Encoder, value: Coordinate2d) {
        listSerializer.serialize(encoder, listOf(value.x, value.y))
    }
}
