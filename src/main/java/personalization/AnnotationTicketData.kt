/*
 * Three required strings, stored under the JSON keys Key, Name and Tariff, that Annotation decodes
 * through AnnotationTicketDataSerializer.
 */
package personalization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.data.personalization.AnnotationTicketData")
data class AnnotationTicketData(
    @SerialName("Key") val key: String,
    @SerialName("Name") val name: String,
    @SerialName("Tariff") val tariff: String
)
