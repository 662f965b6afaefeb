package app.ticketing.data.personalization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The file types of an entitlement document; [value] is the MIME type sent with the upload. */
@Serializable
enum class TicketEntitlementFileType(val value: String) {
    @SerialName("image/jpeg") Jpeg("image/jpeg"),
    @SerialName("image/png") Png("image/png"),
    @SerialName("application/pdf") Pdf("application/pdf"),
}
