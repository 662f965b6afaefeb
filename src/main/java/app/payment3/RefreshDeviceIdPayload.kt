/*
 * Holds three required strings (device id, client name and organization name) that make up a
 * device id refresh payload, with equality, hashing and a kotlinx.serialization serializer. The
 * class carries the UpperCaseApi annotation, and the descriptor repeats it through
 * pushClassAnnotation so anything reading the serial descriptor can see it. serialize wraps the
 * companion's writeSelf between beginStructure and endStructure. deserialize collects the three
 * strings by index, marks each one in a bit mask, and builds an instance only when all three are
 * present. The descriptor, childSerializers, writeSelf and the decode paths all use element
 * indices 0, 1 and 2 in the same order.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.payment3

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.internal.throwMissingFieldException
import ticketing.UpperCaseApi

@UpperCaseApi
internal class RefreshDeviceIdPayload(val deviceId: String, val clientName: String, val organizationName: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RefreshDeviceIdPayload) return false

        if (deviceId != other.deviceId) return false
        if (clientName != other.clientName) return false
        if (organizationName != other.organizationName) return false

        return true
    }

    /**
     * This is the standard 31-based combination over the same three strings that equals compares,
     * so equal instances always hash alike.
     */
    override fun hashCode(): Int {
        var result = deviceId.hashCode()
        result = 31 * result + clientName.hashCode()
        result = 31 * result + organizationName.hashCode()
        return result
    }


    override fun toString(): String {
        return "Payload(deviceId=$deviceId, clientName=$clientName, organizationName=$organizationName)"
    }

    companion object {
        fun serializer() = RefreshDeviceIdPayloadSerializer

        /**
         * All three elements are written every time because none of them has a default to fall
         * back on.
         */
        fun writeSelf(self: RefreshDeviceIdPayload, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.deviceId)
            output.encodeStringElement(serialDesc, 1, self.clientName)
            output.encodeStringElement(serialDesc, 2, self.organizationName)
        }
    }

    object RefreshDeviceIdPayloadSerializer : GeneratedSerializer<RefreshDeviceIdPayload> {
        override val descriptor: SerialDescriptor =
            PluginGeneratedSerialDescriptor("net.belteria.ticketing.http.model.shop.RefreshDeviceId.Payload", this, 3).apply {
                // false marks each element required, so an absent key is reported as missing
                // rather than filled with a default.
                addElement("deviceId", false)
                addElement("clientName", false)
                addElement("organizationName", false)
                pushClassAnnotation(UpperCaseApi())
            }

        override fun childSerializers(): Array<KSerializer<*>> {
            // There is one String serializer per element, in index order.
            return arrayOf(StringSerializer, StringSerializer, StringSerializer)
        }

        override fun deserialize(decoder: Decoder): RefreshDeviceIdPayload {
            val compositeDecoder = decoder.beginStructure(descriptor)
            // The locals start as null, but completeness is decided by the mask rather than by
            // null checks.
            var deviceId: String? = null
            var clientName: String? = null
            var organizationName: String? = null
            // Bit values 1, 2 and 4 stand for deviceId, clientName and organizationName. A mask of
            // 7 means all three arrived.
            var seen = 0
            // Sequential mode guarantees every element in index order, so the mask is set to 7
            // directly.
            if (compositeDecoder.decodeSequentially()) {
                deviceId = compositeDecoder.decodeStringElement(descriptor, 0)
                clientName = compositeDecoder.decodeStringElement(descriptor, 1)
                organizationName = compositeDecoder.decodeStringElement(descriptor, 2)
                seen = 7
            } else {
                var decodeCompleted = false
                while (!decodeCompleted) {
                    when (val elementIndex = compositeDecoder.decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> {
                            decodeCompleted = true
                        }
                        0 -> {
                            deviceId = compositeDecoder.decodeStringElement(descriptor, 0)
                            seen = seen or 1
                        }
                        1 -> {
                            clientName = compositeDecoder.decodeStringElement(descriptor, 1)
                            seen = seen or 2
                        }
                        2 -> {
                            organizationName = compositeDecoder.decodeStringElement(descriptor, 2)
                            seen = seen or 4
                        }
                        else -> {
                            // Any index outside 0..2 stops decoding.
                            throw UnknownFieldException(elementIndex)
                        }
                    }
                }
            }
            compositeDecoder.endStructure(descriptor)
            // All three elements are required
            if (7 != (seen and 7)) {
                // Example: input with deviceId and organizationName only gives seen = 1 or 4 = 5.
                // Since 5 and 7 = 5, not 7, this throws and reports clientName as missing.
                throwMissingFieldException(seen, 7, descriptor)
            }

            // These non-null assertions cannot fail. Reaching this line means all three bits are
            // set, and each bit is set only after its string has been assigned.
            return RefreshDeviceIdPayload(
                deviceId = deviceId!!,
                clientName = clientName!!,
                organizationName = organizationName!!,
            )
        }

        override fun serialize(encoder: Encoder, value: RefreshDeviceIdPayload) {
            val compositeEncoder = encoder.beginStructure(descriptor)
            writeSelf(value, compositeEncoder, descriptor)
            compositeEncoder.endStructure(descriptor)
        }
    }
}
