/*
 * Serializable address and contact record in which every field is nullable and dob goes through
 * Iso8601DateTimeSerializer; equality, hashing and toString are written by hand over the same nine
 * properties.
 */
package payment.data

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.Serializable

@Serializable
public class AddressData(
    val firstName: String?,
    val lastName: String?,
    val gender: String?,
    val streetAddress: String?,
    val countryCode: String?,
    val postalCode: String?,
    val locality: String?,
    val email: String?,
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val dob: DateTime?
) {
    /**
     * Two instances are equal only when all nine properties match pairwise, with null equal to
     * null; the identity check short-circuits the common case.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AddressData) return false

        if (firstName != other.firstName) return false
        if (lastName != other.lastName) return false
        if (gender != other.gender) return false
        if (streetAddress != other.streetAddress) return false
        if (countryCode != other.countryCode) return false
        if (postalCode != other.postalCode) return false
        if (locality != other.locality) return false
        if (email != other.email) return false
        if (dob != other.dob) return false

        return true
    }

    /**
     * Folds each field's hash in with the multiplier 31, counting a null field as 0, over exactly
     * the fields equals compares; with all nine fields null the result is 0, and large sums simply
     * wrap on Int overflow.
     */
    override fun hashCode(): Int {
        var result = firstName?.hashCode() ?: 0
        result = 31 * result + (lastName?.hashCode() ?: 0)
        result = 31 * result + (gender?.hashCode() ?: 0)
        result = 31 * result + (streetAddress?.hashCode() ?: 0)
        result = 31 * result + (countryCode?.hashCode() ?: 0)
        result = 31 * result + (postalCode?.hashCode() ?: 0)
        result = 31 * result + (locality?.hashCode() ?: 0)
        result = 31 * result + (email?.hashCode() ?: 0)
        result = 31 * result + (dob?.hashCode() ?: 0)
        return result
    }

    /**
     * Lists every property in declaration order, printing null fields as "null".
     */
    override fun toString(): String =
        "AddressData(" +
            "firstName=$firstName, " +
            "lastName=$lastName, " +
            "gender=$gender, " +
            "streetAddress=$streetAddress, " +
            "countryCode=$countryCode, " +
            "postalCode=$postalCode, " +
            "locality=$locality, " +
            "email=$email, " +
            "dob=$dob)"
}
