/*
 * Decodes a subscription status reply made of three optional ISO 8601 timestamps, read through a
 * custom serializer, plus the error field required by the ApiResponse interface.
 */
package app.payment3

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import http.ResponseError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.http.ApiResponse

/**
 * The three dates default to null and may be absent from the payload, but error has no default, so
 * under default Json settings decoding fails when the Error key is missing; every JSON key is
 * capitalized through SerialName.
 */
@Serializable
data class SubscriptionInfoResponse(
    @SerialName("TerminationDate")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    internal val terminationDate: DateTime? = null,
    @SerialName("BarcodeGenerateDate")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    internal val barcodeGenerateDate: DateTime? = null,
    @SerialName("BillingDate")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    internal val billingDate: DateTime? = null,
    // Required in the payload, but may be null
    @SerialName("Error")
    override val error: ResponseError?
) : ApiResponse {

    // Printed under the short model name "Response"
    override fun toString(): String =
        "Response(terminationDate=$terminationDate, barcodeGenerateDate=$barcodeGenerateDate" +
            ", billingDate=$billingDate, error=$error)"
}
