/*
 * Holds a decoded municipality stops reply: ticket info from the ticket field, the locations list,
 * and the error, each null when not sent.
 */
package app.ticketing.efa

import http.ResponseError
import ticketing.http.ApiResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("app.ticketing.http.model.efa.MunicipalityStopsRequest.Response")
internal data class MunicipalityStopsResponse(
    @SerialName("ticket")
    val ticketInfo: MunicipalityTicketInfo? = null,
    @SerialName("locations")
    val municipalityLocations: List<MunicipalityLocation>? = null,
    override val error: ResponseError? = null,
) : ApiResponse {
    /**
     * Labels the output Response rather than using the class name, and lists all three fields.
     */
    override fun toString(): String =
        "Response(ticketInfo=$ticketInfo, municipalityLocations=$municipalityLocations, error=$error)"
}
