/*
 * Maps a Passenger onto a PurchaseUser by copying the names and birth date and reducing gender to
 * a one-letter code.
 */
package ticketing.shop

import ticketing.Gender
import ticketing.Passenger

fun Passenger.toEntity(): PurchaseUser {
    return PurchaseUser(
        firstName = this.firstName,
        lastName = this.lastName,
        dob = this.birthDate,
        gender = when (this.gender) {
            Gender.MALE -> "m"
            Gender.FEMALE -> "f"
            Gender.DIVERSE -> "x"
            // A missing gender stays null instead of falling back to any code.
            null -> null
        }
    )
}
