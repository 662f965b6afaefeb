/*
 * Decodes a response into an optional invoice string and an error, with the error exposed through
 * ApiResponse.
 */
package app.payment3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.http.ApiResponse
import http.ResponseError

@Serializable
data class PdfInvoiceResponse(
    @SerialName("Invoice") val invoice: String? = null,
    @SerialName("Error") override val error: ResponseError?
) :
    ApiResponse {
    override fun toString(): String = "Response(invoice=$invoice, error=$error)"
}
