/*
 * Holds an optional ticket name and an end date that Iso8601DateTimeSerializer converts, and
 * implements ApiResponse through its error field.
 */
package app.payment3

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import http.ResponseError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.http.ApiResponse

/**
 * Unlike the other fields, error has no default, so it must always be supplied, possibly as null.
 */
@Serializable
internal data class SubscriptionContractEndResponse(
    @SerialName("TicketName") val ticketName: String? = null,
    @SerialName("SubscriptionContractEndDate") @Serializable(Iso8601DateTimeSerializer::class) val subscriptionContractEndDate: DateTime? = null,
    @SerialName("Error") override val error: ResponseError?
) : ApiResponse
