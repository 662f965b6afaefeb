/*
 * Lists record statuses and serializes each one as its ordinal through the named companion
 * StatusSerializer, which also offers lookup by ordinal.
 */
package payment.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Stored numbers depend on declaration order, so new statuses belong after Deleted, which is 6.
 */
@Serializable(with = Status.StatusSerializer::class)
enum class Status {
    Undefined,
    New,
    Active,
    Blocked,
    Disabled,
    Updated,
    Deleted;

    companion object StatusSerializer : KSerializer<Status> {
        /**
         * Throws NoSuchElementException for an ordinal outside 0..6, whereas deserialize falls
         * back to Undefined.
         */
        fun findByOrdinal(ordinal: Int): Status = values().first { it.ordinal == ordinal }
        fun fromOrdinal(ordinal: Int): Status = findByOrdinal(ordinal)

        // Encoded as the ordinal; unknown ordinals decode to Undefined.
        override fun deserialize(decoder: Decoder): Status {
            val decoded = Int.serializer().deserialize(decoder)
            return values().firstOrNull { it.ordinal == decoded } ?: Undefined
        }

        override fun serialize(encoder: Encoder, value: Status) =
            Int.serializer().serialize(encoder, value.ordinal)

        /**
         * The primitive INT descriptor makes formats write a bare number; for example, Blocked is
         * written as 3.
         */
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("Status", PrimitiveKind.INT)
    }
}
