/*
 * Serializable reply holding product instances, an error, or neither; each field defaults to null,
 * so a missing key decodes as null.
 */
package app.ticketing.efa

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.ProductInstance
import ticketing.http.ApiResponse
import http.ResponseError

@Serializable
@SerialName("net.belteria.ticketing.http.model.efa.ProductInstanceRequest.Response")
data class ProductInstanceResponse(
    val instances: List<ProductInstance>? = null,
    override val error: ResponseError? = null,
) : ApiResponse
