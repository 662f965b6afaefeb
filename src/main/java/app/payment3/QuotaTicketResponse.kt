/*
 * Serialized reply wrapping a list of QuotaTicketInfo records and an error, fulfilling
 * ApiResponse.
 */
package app.payment3

import ticketing.http.ApiResponse
import http.ResponseError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.http.model.shop.QuotaTicket.Response")
data class QuotaTicketResponse(
    @SerialName("QuotaData")
    val quotaTicketInfos: List<QuotaTicketInfo>? = null,
    @SerialName("Error")
    override val error: ResponseError?
) : ApiResponse {
    override fun toString(): String = "Response(quotaTicketInfos=$quotaTicketInfos, error=$error)"
}
