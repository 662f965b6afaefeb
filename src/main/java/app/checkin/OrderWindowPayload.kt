/*
 * Carries a request payload made of a window type, an ID and a day count. Every field defaults to
 * null, so any subset can be built. The fields are private, so only equality, hashing and toString
 * read them. The type goes through a nested serializer that turns the enum into its ordinal
 * integer and reads it back the same way.
 */
package app.checkin

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
class OrderWindowPayload(
    @SerialName("OrderWindowType")
    @Serializable(with = OrderWindowTypeSerializer::class)
    private val type: OrderWindowType? = null,

    @SerialName("ID")
    private val id: Int? = null,

    @SerialName("Days")
    private val days: Int? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrderWindowPayload) return false

        if (type != other.type) return false
        if (id != other.id) return false
        if (days != other.days) return false

        return true
    }

    override fun hashCode(): Int {
        // Null fields count as 0, so a payload with every field null hashes to 0.
        var result = type?.hashCode() ?: 0
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (days?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Payload(type=$type, id=$id, days=$days)"
    }

    // Writes the type as its ordinal; ordinals without a matching entry read as Unknown.
    private class OrderWindowTypeSerializer : KSerializer<OrderWindowType> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("OrderWindowType", PrimitiveKind.INT)

        override fun deserialize(decoder: Decoder): OrderWindowType {
            // For example, 3 decodes to Previous and 5 decodes to Unknown itself, while 9 or -1
            // match no entry and fall through to the same Unknown.
            val intValue = Int.serializer().deserialize(decoder)
            val orderWindowType = OrderWindowType.entries.firstOrNull { it.ordinal == intValue }
            return orderWindowType ?: OrderWindowType.Unknown
        }

        override fun serialize(encoder: Encoder, value: OrderWindowType) {
            Int.serializer().serialize(encoder, value.ordinal)
        }
    }

    /**
     * Declaration order is the wire format: reordering or inserting entries changes which integer
     * each type sends and reads.
     */
    enum class OrderWindowType {
        First,
        Last,
        All,
        Previous,
        Next,
        Unknown
    }
}
