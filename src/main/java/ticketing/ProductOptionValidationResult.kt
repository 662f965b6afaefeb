/*
 * Holds whether a product option passed validation, plus an optional error. Two results are equal
 * only when both isValid and error are equal.
 */
package ticketing

import ticketing.error.TicketingError

class ProductOptionValidationResult(isValid: Boolean, error: TicketingError? = null) {

    val isValid = isValid

    val error = error

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ProductOptionValidationResult) {
            return false
        }
        if (this.isValid != other.isValid) {
            return false
        }
        if (this.error != other.error) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = this.isValid.hashCode()
        // A null error adds 0, so a valid result with no error hashes to 31 * 1231, which is
        // 38161.
        result = 31 * result + (this.error?.hashCode() ?: 0)
        return result
    }

    override fun toString() = "ProductOptionValidationResult(isValid=$isValid, error=$error)"
}
