/*
 * Serializable reply carrying ticket stops or an error; absent keys decode to null.
 */
package app.ticketing.efa

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.TicketStop
import ticketing.http.ApiResponse
import http.ResponseError

@Serializable
@SerialName("net.belteria.ticketing.http.model.efa.StopZoneRequest.Response")
data class StopZoneResponse(
    @SerialName("stops")
    val instances: List<TicketStop>? = null,
    override val error: ResponseError? = null,
) : ApiResponse
