/*
 * Holds a decoded municipality list reply, with the list read from the tickets field; a list or
 * error that is not sent stays null.
 */
package app.ticketing.efa

import http.ResponseError
import ticketing.http.ApiResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("app.ticketing.http.model.efa.MunicipalityRequest.Response")
internal data class MunicipalitiesResponse(
    @SerialName("tickets")
    val municipalities: List<MunicipalityResponse>? = null,
    override val error: ResponseError? = null,
) : ApiResponse {
    /**
     * Labels the output Response rather than using the class name.
     */
    override fun toString(): String = "Response(municipalities=$municipalities, error=$error)"
}
