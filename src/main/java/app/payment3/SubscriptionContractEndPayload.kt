/*
 * Carries a single optional string, the ticket class, as a subscription contract end payload, with
 * equality, hashing and a kotlinx.serialization serializer. serialize wraps the companion's
 * writeSelf between beginStructure and endStructure. deserialize starts from the constructor's
 * default and overwrites it only if the TicketClass element appears. No presence mask is kept,
 * because the only element is optional and an absent key just keeps the default.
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

public class SubscriptionContractEndPayload(
    public val ticketClass: String = "",
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is SubscriptionContractEndPayload) {
            return false
        }
        if (ticketClass != other.ticketClass) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Hashes the one property that equals compares, so the two stay consistent.
        return ticketClass.hashCode()
    }

    override fun toString(): String {
        return "Payload(ticketClass=$ticketClass)"
    }

    public companion object {
        public fun serializer(): KSerializer<SubscriptionContractEndPayload> =
            SubscriptionContractEndPayloadSerializer

        public fun writeSelf(
            self: SubscriptionContractEndPayload,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor,
        ) {
            // The property is left out when it equals its default, unless the encoder asks for
            // defaults. deserialize then finds no key and restores the same default.
            if (output.shouldEncodeElementDefault(serialDesc, 0) || self.ticketClass != "") {
                output.encodeStringElement(serialDesc, 0, self.ticketClass)
            }
        }
    }

    public object SubscriptionContractEndPayloadSerializer :
        GeneratedSerializer<SubscriptionContractEndPayload> {
        override val descriptor: SerialDescriptor =
            PluginGeneratedSerialDescriptor("net.belteria.ticketing.http.model.shop.SubscriptionContractEndRequest.Payload",
                this, 1).apply {
                // The element is marked optional, so an empty structure decodes without error.
                addElement("TicketClass", true)
            }

        override fun childSerializers(): Array<KSerializer<*>> {
            return arrayOf(StringSerializer)
        }

        override fun deserialize(decoder: Decoder): SubscriptionContractEndPayload {
            val compositeDecoder = decoder.beginStructure(descriptor)
            // Starting from the constructor's default makes an absent key behave the same as
            // omitting the argument.
            var ticketClass = ""
            if (compositeDecoder.decodeSequentially()) {
                // Sequential mode supplies the one element directly.
                ticketClass = compositeDecoder.decodeStringElement(descriptor, 0)
            } else {
                var decodeCompleted = false
                while (!decodeCompleted) {
                    when (val elementIndex = compositeDecoder.decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> {
                            decodeCompleted = true
                        }
                        0 -> {
                            // A repeated key overwrites the earlier value, so the last occurrence
                            // wins.
                            ticketClass = compositeDecoder.decodeStringElement(descriptor, 0)
                        }
                        else -> {
                            // Only index 0 exists, so any other index stops decoding.
                            throw UnknownFieldException(elementIndex)
                        }
                    }
                }
            }
            compositeDecoder.endStructure(descriptor)

            return SubscriptionContractEndPayload(
                ticketClass = ticketClass,
            )
        }

        override fun serialize(encoder: Encoder, value: SubscriptionContractEndPayload) {
            val compositeEncoder = encoder.beginStructure(descriptor)
            writeSelf(value, compositeEncoder, descriptor)
            compositeEncoder.endStructure(descriptor)
        }
    }
}
