/*
 * Holds the decoded reply to a tariff scope request, with either field left null when the payload
 * omits it.
 */
package app.ticketing.efa

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.TariffRegion
import ticketing.http.ApiResponse
import http.ResponseError

@Serializable
@SerialName("com.example.ticketing.http.model.efa.TariffScopeRequest.Response")
data class TariffScopeResponse(
    @SerialName("tariffRegionList")
    val tariffRegions: List<TariffRegion>? = null,
    override val error: ResponseError? = null,
): ApiResponse {
    override fun toString(): String = "Response(tariffRegions=$tariffRegions, error=$error)"
}
