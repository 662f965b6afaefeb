package payment.http

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.Serializable

/**
 * The customer's address as the backend sends it; dob travels as an ISO-8601 string.
 */
@Serializable
data class Address(
    val firstName: String?,
    val lastName: String?,
    val gender: String?,
    val streetAddress: String?,
    val countryCode: String?,
    val postalCode: String?,
    val locality: String?,
    val email: String?,
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val dob: DateTime?,
)
