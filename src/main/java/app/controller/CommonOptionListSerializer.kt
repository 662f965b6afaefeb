/*
 * Serializes lists of CommonOption. Reading decodes the list as app.checkin options and maps each
 * key and value onto this package's type. Writing uses this package's own serializer directly.
 */
package app.controller

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object CommonOptionListSerializer : KSerializer<List<CommonOption>> {
    /**
     * The descriptor is the one for a list of this package's options, matching what serialize
     * writes.
     */
    override val descriptor: SerialDescriptor = ListSerializer(CommonOption.serializer()).descriptor

    // Reads the options in their wire form and maps them to the public type
    override fun deserialize(decoder: Decoder): List<CommonOption> {
        return ListSerializer(app.checkin.CommonOption.serializer()).deserialize(decoder).map {
            CommonOption(key = it.key, value = it.value)
        }
    }

    /**
     * No mapping happens here, so written lists take this package's CommonOption form.
     */
    override fun serialize(encoder: Encoder, value: List<CommonOption>) {
        ListSerializer(CommonOption.serializer()).serialize(encoder, value)
    }

}
