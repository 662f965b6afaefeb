@file:OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)

package app.checkin

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * This class has no fields, so its serial form is an empty structure.
 */
@Serializable(with = CheckInConfirmedResponse.Serializer::class)
class CheckInConfirmedResponse() {
    // Deserialization constructor; the response has no fields
    constructor(seen1: Int, serializationConstructorMarker: SerializationConstructorMarker?) : this() {
        // The mask is 0, so this condition is never true and the constructor never throws.
        if ((seen1 and 0) != 0) {
            throwMissingFieldException(seen1, 0, Serializer.descriptor)
        }
    }

    companion object {
        fun serializer(): KSerializer<CheckInConfirmedResponse> {
            return CheckInConfirmedResponse.Serializer
        }

        /**
         * There are no elements to write. serialize still opens and closes the structure.
         */
        fun writeSelf(self: CheckInConfirmedResponse, output: CompositeEncoder, serialDesc: SerialDescriptor) {
        }
    }

    object Serializer : GeneratedSerializer<CheckInConfirmedResponse> {
        override val descriptor: SerialDescriptor =
            PluginGeneratedSerialDescriptor(
                "net.belteria.cibo.http.models.CheckInConfirmed.Response",
                this,
                0
            )

        override fun childSerializers() = arrayOf<KSerializer<*>>()

        override fun serialize(encoder: Encoder, value: CheckInConfirmedResponse) {
            val output = encoder.beginStructure(descriptor)
            CheckInConfirmedResponse.writeSelf(value, output, descriptor)
            output.endStructure(descriptor)
        }

        override fun deserialize(decoder: Decoder): CheckInConfirmedResponse {
            val input = decoder.beginStructure(descriptor)
            // With no elements, the first index returned must be -1, and any other index throws
            // UnknownFieldException.
            if (!input.decodeSequentially()) {
                while (true) {
                    when (val decodedElementIdx = input.decodeElementIndex(descriptor)) {

                        -1 -> {

                            break
                        }
                        else -> {
                            throw UnknownFieldException(decodedElementIdx)
                        }
                    }
                }
            }

            input.endStructure(descriptor)
            // seen1 is 0 because there is no field that could be seen.
            return CheckInConfirmedResponse(
                0, null
            )
        }
    }
}
