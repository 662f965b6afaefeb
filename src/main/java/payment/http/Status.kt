package payment.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = Status.StatusSerializer::class)
enum class Status {
    /**
     * Each value is sent as its position here, Undefined 0 to Deleted 6, so keep this order and
     * add new values last.
     */
    Undefined,      // Undefined
    New,            // New or initial status
    Active,         // Active
    Blocked,        // Blocked
    Disabled,       // Disabled
    Updated,        // Status has been updated
    Deleted;        // Deleted

    // Serialized as the ordinal; unknown values decode to Undefined
    companion object StatusSerializer : KSerializer<Status> {
        override val descriptor = PrimitiveSerialDescriptor("Status", PrimitiveKind.INT)
        override fun serialize(encoder: Encoder, value: Status) {
            encoder.encodeInt(value.ordinal)
        }

        override fun deserialize(decoder: Decoder): Status {
            // Negative or too-large input, e.g. 7, yields Undefined rather than an exception.
            return Status.entries.getOrElse(decoder.decodeInt()) { Status.Undefined }
        }
    }
}
