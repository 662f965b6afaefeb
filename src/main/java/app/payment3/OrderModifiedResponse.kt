/*
 * Reply model whose "Changed" flag stays null when the key is absent, plus the ApiResponse error.
 */
package app.payment3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.http.ApiResponse
import http.ResponseError

@Serializable
data class OrderModifiedResponse(
    @SerialName("Changed")
    val hasChanged: Boolean? = null,
    @SerialName("Error")
    override val error: ResponseError?
) : ApiResponse
