/*
 * Serializable reply carrying stop tariffs or an error; absent keys decode to null.
 */
package app.ticketing.efa

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.StopTariff
import ticketing.http.ApiResponse
import http.ResponseError

@Serializable
@SerialName("net.belteria.ticketing.http.model.efa.StopTariffRequest.Response")
data class StopTariffResponse(
    @SerialName("tariffs")
    val stopTariffs: List<StopTariff>? = null,
    override val error: ResponseError? = null,
) : ApiResponse
