/*
 * Serializes a list of CommonOption by delegating to ListSerializer over CommonOption's
 * serializer. It reuses that list's descriptor so formats treat the value as an ordinary list.
 */
package app.payment3

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import ticketing.shop.CommonOption

/**
 * (De-)serializes a list of [CommonOption] entries; decoded entries are copied into new instances.
 */
internal object DependencyListSerializer : KSerializer<List<CommonOption>> {
    override val descriptor: SerialDescriptor =
        ListSerializer(CommonOption.serializer()).descriptor

    override fun deserialize(decoder: Decoder): List<CommonOption> {
        // Each decoded entry is rebuilt by passing only its key and value to the constructor. An
        // empty list yields an empty list.
        val mapList = ListSerializer(CommonOption.serializer()).deserialize(decoder)
        return mapList.map {
            CommonOption(
                it.key,
                it.value,
            )
        }
    }

    override fun serialize(encoder: Encoder, value: List<CommonOption>) {
        ListSerializer(CommonOption.serializer()).serialize(encoder, value)
    }
}
