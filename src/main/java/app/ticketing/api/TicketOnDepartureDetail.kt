/*
 * Describes a ticket by a reference, a count of journeys booked and a card-required flag, and maps
 * it to and from a structure with lowercase keys. No element is optional. serialize hands off to
 * the companion's writeSelf, which writes every field. deserialize records each element it reads
 * as a bit in a mask and throws MissingFieldException if any bit is clear. The descriptor order
 * reference, journeysBooked, cardRequired sets indexes 0 to 2, which writeSelf, childSerializers
 * and deserialize all share.
 */
package app.ticketing.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@Serializable(with = TicketOnDepartureDetail.TicketOnDepartureDetailSerializer::class)
data class TicketOnDepartureDetail(
    val reference: String,
    val journeysBooked: Int,
    val cardRequired: Boolean
) {


    override fun toString(): String {
        return "TicketOnDepartureDetail(reference=$reference, journeysBooked=$journeysBooked, cardRequired=$cardRequired)"
    }

    companion object {

        /**
         * Writes all three fields unconditionally with primitive element encoders, since none of
         * them can be null or defaulted.
         */
        fun writeSelf(self: TicketOnDepartureDetail, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.reference)
            output.encodeIntElement(serialDesc, 1, self.journeysBooked)
            output.encodeBooleanElement(serialDesc, 2, self.cardRequired)
        }

        fun serializer() = TicketOnDepartureDetailSerializer

    }

    @OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
    object TicketOnDepartureDetailSerializer : GeneratedSerializer<TicketOnDepartureDetail> {
        /**
         * isOptional = false on each element tells formats that these keys have no default and
         * must be present.
         */
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("net.belteria.ticketing.api.TicketOnDepartureDetail"
        ) { element("reference", String.serializer().descriptor,
            isOptional = false)
            element("journeysBooked", Int.serializer().descriptor,
                isOptional = false)
            element("cardRequired", Boolean.serializer().descriptor,
                isOptional = false)
        }

        override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
            String.serializer(),
            Int.serializer(),
            Boolean.serializer(),
        )
        /**
         * index0 is a presence mask: bit i is set once element i has been decoded. The starting
         * values 0 and false for the Int and Boolean are placeholders only and never reach the
         * result, because a missing element throws first.
         */
        override fun deserialize(decoder: Decoder): TicketOnDepartureDetail {
            var index0 = 0
            var field0Reference: String? = null
            var field1JourneysBooked: Int = 0
            var field2CardRequired: Boolean = false
            val serialDesc = descriptor
            val inputStructure = decoder.beginStructure(descriptor)
            if (inputStructure.decodeSequentially()) {
                field0Reference = inputStructure.decodeStringElement(serialDesc, 0)
                field1JourneysBooked = inputStructure.decodeIntElement(serialDesc, 1)
                field2CardRequired = inputStructure.decodeBooleanElement(serialDesc, 2)
                // The sequential path reads all three elements, so it sets all three bits at once.
                index0 = 0b00000111
            } else {
                // Elements may arrive in any order, and each one sets only its own bit. A repeated
                // key overwrites the value and leaves the mask unchanged.
                loop@ while(true) {
                    val decodeElementIndex2 = inputStructure.decodeElementIndex(serialDesc)
                    when (decodeElementIndex2) {
                        CompositeDecoder.DECODE_DONE -> {
                            break@loop
                        }
                        0 -> {
                            field0Reference = inputStructure.decodeStringElement(serialDesc, 0)
                            index0 = index0 or 0b00000001
                        }
                        1 -> {
                            field1JourneysBooked = inputStructure.decodeIntElement(serialDesc, 1)
                            index0 = index0 or 0b00000010
                        }
                        2 -> {
                            field2CardRequired = inputStructure.decodeBooleanElement(serialDesc, 2)
                            index0 = index0 or 0b00000100
                        }
                        else -> throw SerializationException("Unknown element index $decodeElementIndex2")
                    }
                }
            }
            inputStructure.endStructure(serialDesc)
            // All three elements are required
            if ((index0 and 0b00000111) != 0b00000111) {
                // Example: input with only reference and cardRequired leaves index0 = 0b101. Bit 1
                // is clear, so missingFields is ["journeysBooked"], and the exception reports it
                // with the descriptor's serial name.
                val missingFields = (0 until serialDesc.elementsCount)
                    .filter { (index0 and (1 shl it)) == 0 }
                    .map { serialDesc.getElementName(it) }
                throw MissingFieldException(missingFields, serialDesc.serialName)
            }
            // The !! cannot throw here, because bit 0 is set only after decodeStringElement has
            // stored a non-null String.
            return TicketOnDepartureDetail(field0Reference!!,field1JourneysBooked,field2CardRequired)
        }

        /**
         * Brackets the companion's writeSelf between beginStructure and endStructure on the same
         * descriptor.
         */
        override fun serialize(encoder: Encoder, value: TicketOnDepartureDetail) {
            val serialDesc = descriptor
            val output = encoder.beginStructure(serialDesc)
            TicketOnDepartureDetail.writeSelf(value,output,serialDesc)
            output.endStructure(serialDesc)
        }
    }
}
