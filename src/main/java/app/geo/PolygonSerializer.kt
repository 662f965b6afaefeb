/*
 * Encodes a Polygon as a list of its points, each written by Coordinate2dSerializer as [x, y], so
 * a polygon becomes an array of two-number arrays.
 */
package app.geo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object PolygonSerializer : KSerializer<Polygon> {
    private val listSerializer = ListSerializer(Coordinate2d.serializer())
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("net.belteria.common.geo.Polygon") {
        element("list", listSerializer.descriptor)
    }

    /**
     * The decoded list becomes the polygon's coords unchanged and in order.
     */
    override fun deserialize(decoder: Decoder): Polygon =
        listSerializer.deserialize(decoder).let { Polygon(it) }

    override fun serialize(encoder: Encoder, value: Polygon) {
        listSerializer.serialize(encoder, value.coords)
    }
}
