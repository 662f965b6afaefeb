/*
 * Serialized reply carrying an optional QR code string and an error for the ApiResponse contract.
 */
package app.payment3

import ticketing.http.ApiResponse
import http.ResponseError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.http.model.shop.QRCodeRequest.Response")
data class QrCodeResponse(
    @SerialName("QrCode")
    val qrCode: String? = "",
    @SerialName("Error")
    override val error: ResponseError?
) : ApiResponse {
    override fun toString(): String = "Response(qrCode=$qrCode, error=$error)"
}
