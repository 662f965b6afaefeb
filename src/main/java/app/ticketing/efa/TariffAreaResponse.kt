/*
 * Serializable reply carrying ticket details or an error; absent keys decode to null.
 */
package app.ticketing.efa

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.TicketDetail
import ticketing.http.ApiResponse
import http.ResponseError

@Serializable
@SerialName("net.belteria.ticketing.http.model.efa.TariffAreaRequest.Response")
data class TariffAreaResponse(
    @SerialName("tickets")
    val ticketDetails: List<TicketDetail>? = null,
    override val error: ResponseError? = null,
) : ApiResponse
