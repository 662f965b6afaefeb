package personalization

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import app.device.JsonProvider
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
data class TicketEntitlement(
    @SerialName("Id")
    val id: Long,
    @SerialName("UserId")
    val userId: Long,
    @SerialName("Annotation")
    val annotation: String?,

    @SerialName("EligibleFrom")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val eligibleFrom: DateTime? = null,

    @SerialName("EligibleUntil")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val eligibleUntil: DateTime? = null,

    @SerialName("Created")
    val created: String? = null,
    @SerialName("Documents")
    val documents: List<String>? = null,
    @SerialName("Document")
    val document: String? = null,
    @SerialName("EntitlementDocument")
    val entitlementDocument: List<EntitlementDocument>? = null,
    @SerialName("Ticket")
    val tickets: List<PersonalizationTicket> = emptyList(),
    @SerialName("Approved")
    val approved: Boolean? = null,
    @SerialName("Usage")
    val usage: Int? = null,
    @SerialName("Status")
    val status: Status? = null,
) {
    @Serializable
    data class EntitlementDocument(
        @SerialName("Document")
        val document: String
    )

    @Serializable(with = Status.Companion::class)
    enum class Status {
        /**
         * The wire value is the ordinal, so this order is the format. Reordering or inserting
         * constants changes what every stored number decodes to. Append new ones at the end.
         */
        Unkown,
        Pending,
        Approved,
        Refused,
        Locked;

        // Encoded as the ordinal; an unknown ordinal decodes to Unkown.
        companion object : KSerializer<Status> {
            /**
             * The INT kind makes the status a JSON number, such as 2 for Approved, not a name.
             */
            override val descriptor: SerialDescriptor =
                PrimitiveSerialDescriptor("TicketEntitlement.Status", PrimitiveKind.INT)

            override fun deserialize(decoder: Decoder): Status {
                val value = decoder.decodeInt()
                return entries.firstOrNull { it.ordinal == value } ?: Unkown
            }

            override fun serialize(encoder: Encoder, value: Status) {
                encoder.encodeInt(value.ordinal)
            }
        }
    }

    // Ticket type from the JSON annotation, falling back to its text; null if absent or unparsable.
    val documentText: String?
        get() {
            val text = annotation ?: return null

            return try {
                // A plain-text annotation that is not JSON throws here and yields null, never the
                // raw string.
                val annotation = JsonProvider.json.decodeFromString(Annotation.serializer(), text)

                // An empty ticketType counts as missing, so {"ticketType":"","text":"x"} gives
                // "x".
                if (annotation.ticketType?.isNotEmpty() == true) {
                    annotation.ticketType
                } else {
                    annotation.text
                }
            } catch (e: Exception) {
                null
            }
        }
}
