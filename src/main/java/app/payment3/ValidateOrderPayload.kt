/*
 * Models the body that asks to validate a guest order, identified by id, along with shared
 * options.
 */
package app.payment3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.shop.CommonOption

/**
 * The id has no default, so it must always be supplied; commonOptions defaults to an empty list.
 */
@Serializable
@SerialName("net.belteria.ticketing.http.model.shop.ValidateGuestOrderRequest.Payload")
data class ValidateOrderPayload(
    @SerialName("Id")
    val id: String,
    @SerialName("CommonOptions")
    val commonOptions: List<CommonOption> = listOf()
) {
    companion object
}
