@file:OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)

package app.checkin

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * Index 0 is TripId and index 1 is Cancellation. Bits 1 and 2 of seen1 follow that order.
 */
@Serializable(with = CheckInConfirmedPayload.Serializer::class)
data class CheckInConfirmedPayload(
    val tripId: String,
    val cancellation: Boolean = false
) {
    // Deserialization constructor: fails on a missing trip id, an absent cancellation becomes false
    constructor(
        seen1: Int,
        tripId: String?,
        cancellation: Boolean,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(
        tripId.also {
            // Mask 1 makes only TripId required. Example: a body with only Cancellation gives
            // seen1 2, and 2 and 1 is 0, so this throws before the !! is reached.
            if (1 != (seen1 and 1)) {
                throwMissingFieldException(seen1, 1, Serializer.descriptor)
            }
        }!!,
        if ((seen1 and 2) == 0) false else cancellation
    )

    /**
     * This replaces the data class text, and the output starts with "Payload".
     */
    override fun toString(): String = "Payload(tripId=$tripId, cancellation=$cancellation)"

    companion object {
        fun serializer(): KSerializer<CheckInConfirmedPayload> {
            return CheckInConfirmedPayload.Serializer
        }

        fun writeSelf(self: CheckInConfirmedPayload, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.tripId)
            // Cancellation is written only when it is true or when the encoder asks for defaults.
            // A false value is omitted and reads back as the default false.
            if (output.shouldEncodeElementDefault(serialDesc, 1) || self.cancellation) {
                output.encodeBooleanElement(serialDesc, 1, self.cancellation)
            }
        }
    }

    object Serializer : GeneratedSerializer<CheckInConfirmedPayload> {
        override val descriptor: SerialDescriptor =
            PluginGeneratedSerialDescriptor(
                "net.belteria.cibo.http.models.CheckInConfirmed.Payload",
                this,
                2
            ).apply {
                addElement("TripId", false)
                addElement("Cancellation", true)
            }

        override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
            String.serializer(),
            Boolean.serializer()
        )

        override fun serialize(encoder: Encoder, value: CheckInConfirmedPayload) {
            val output = encoder.beginStructure(descriptor)
            CheckInConfirmedPayload.writeSelf(value, output, descriptor)
            output.endStructure(descriptor)
        }

        override fun deserialize(decoder: Decoder): CheckInConfirmedPayload {
            var tripId: String? = null
            // If the key is absent, its bit stays clear and the constructor uses false anyway.
            var cancellation = false

            var seen1 = 0

            val input = decoder.beginStructure(descriptor)
            if (input.decodeSequentially()) {
                tripId = input.decodeStringElement(descriptor, 0)
                cancellation = input.decodeBooleanElement(descriptor, 1)
                // 3 marks both elements as seen.
                seen1 = 3
            } else {

                while (true) {
                    when (val elementIdx = input.decodeElementIndex(descriptor)) {
                        -1 -> {
                            break
                        }
                        0 -> {
                            tripId = input.decodeStringElement(descriptor, 0)
                            seen1 = seen1 or 1
                        }
                        1 -> {
                            cancellation = input.decodeBooleanElement(descriptor, 1)
                            seen1 = seen1 or 2
                        }
                        else -> {
                            // Only indices 0 and 1 exist, so any other index is rejected.
                            throw UnknownFieldException(elementIdx)
                        }
                    }
                }
            }

            input.endStructure(descriptor)

            return CheckInConfirmedPayload(
                seen1, tripId, cancellation, null
            )
        }
    }
}
