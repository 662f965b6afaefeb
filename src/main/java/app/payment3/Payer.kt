/*
 * Holds a payer's name, gender, address, email and birth date as a serializable record keyed by
 * capitalized JSON names.
 */
package app.payment3

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so any absent key decodes to null; dob is read and written through
 * Iso8601DateTimeSerializer.
 */
@Serializable
data class Payer(
    @SerialName("FirstName") val firstName: String? = null,
    @SerialName("LastName") val lastName: String? = null,
    @SerialName("Gender") val gender: String? = null,
    @SerialName("Locality") val locality: String? = null,
    @SerialName("PostalCode") val postalCode: String? = null,
    @SerialName("StreetAddress") val streetAddress: String? = null,
    @SerialName("Email") val email: String? = null,
    @SerialName("Dob") @Serializable(Iso8601DateTimeSerializer::class) val dob: DateTime? = null
)
