/*
 * Response listing parent product blueprints. The ApiResponse error is declared in the class body
 * rather than the constructor.
 */
package app.payment3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.blueprint.ParentProductBlueprint
import ticketing.http.ApiResponse
import http.ResponseError

@Serializable
@SerialName("com.example.ticketing.http.model.shop.ProductListRequest.Response")
data class ProductListResponse(
    @SerialName("Products") val products: List<ParentProductBlueprint>,
) : ApiResponse {
    // Set only by deserialization; not part of equality.
    @SerialName("Error") override val error: ResponseError? = null

    /**
     * Leaves out error because it sits outside the constructor, and copy() likewise always gives a
     * null error.
     */
    override fun toString(): String = "Response(products=$products)"
}
