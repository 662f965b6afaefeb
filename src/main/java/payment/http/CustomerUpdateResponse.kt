/*
 * The backend's reply to a customer update: four result flags and an optional redirect URL.
 */
package payment.http

import kotlinx.serialization.Serializable

/**
 * No field has a default, so a reply missing any key fails to decode.
 */
@Serializable
data class CustomerUpdateResponse(
    val unknownPaymentProvider: Boolean,
    val redirectUrl: String?,
    val httpRedirect: Boolean,
    val requiresDob: Boolean,
    val success: Boolean
)
