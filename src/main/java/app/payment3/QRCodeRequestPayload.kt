/*
 * Request payload asking for a QR code by numeric Id, with an optional list of common options.
 */
package app.payment3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.shop.CommonOption

@Serializable
@SerialName("com.example.ticketing.http.model.shop.QRCodeRequest.Payload")
data class QRCodeRequestPayload(
    @SerialName("Id") val id: Long,
    @SerialName("CommonOptions") val commonOptions: List<CommonOption>? = null,
) {
    override fun toString(): String = "Payload(id=$id, commonOptions=$commonOptions)"
}
