/*
 * Serializable annotation with a required Type and optional Text, TicketType and TicketData.
 * TicketData goes through AnnotationTicketDataSerializer, which decodes malformed ticket data as
 * null.
 */
package personalization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.data.personalization.Annotation")
data class Annotation(
    @SerialName("Type") val type: String,
    @SerialName("Text") val text: String? = null,
    @SerialName("TicketType") val ticketType: String? = null,
    @SerialName("TicketData") @Serializable(AnnotationTicketDataSerializer::class) val ticketData: AnnotationTicketData? = null
)
