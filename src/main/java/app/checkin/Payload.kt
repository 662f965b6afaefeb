/*
 * Serializable request payload with five optional fields, each nullable and defaulting to null.
 */
package app.checkin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The property orderWindowID travels as ID; whether null fields are written depends on the Json
 * instance's encodeDefaults setting.
 */
@Serializable
@SerialName("net.belteria.cibo.http.models.MyTickets.Payload")
data class MyTicketsRequest(
    @SerialName("ID")
    val orderWindowID: Long? = null,
    @SerialName("From")
    val from: String? = null,
    @SerialName("To")
    val to: String? = null,
    @SerialName("MaxNumber")
    val maxNumber: Int? = null,
    @SerialName("Index")
    val index: Int? = null
)
