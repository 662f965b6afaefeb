/*
 * Serializable passenger entry with capitalized JSON keys.
 */
package app.ticketing.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing AppliedDiscountCode decodes as an empty string, and a missing ChildTicketType decodes
 * as null.
 */
@Serializable
data class JourneyPassenger(
    @SerialName("PassengerType") val passengerType: Int,
    @SerialName("ChildTicketType") val childTicketType: String? = null,
    @SerialName("AppliedDiscountCode") val appliedDiscountCode: String = "",
)
