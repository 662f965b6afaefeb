/*
 * Describes a payment failure as a serializable code, message and tag. The companion hands out
 * shared instances for codes 1 to 4 and builds code 5 for a missing header. It also maps an HTTP
 * status to its own number and description, so 404 becomes code 404 with message "Not Found".
 * Because tag is marked required, it must appear when decoding and is still written when
 * encodeDefaults is false.
 */
package payment

import io.ktor.http.HttpStatusCode
import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.payment.Error")
public data class PaymentError(
    val code: Long,
    val message: String,
    @Required
    val tag: String = "net.belteria.payment",
) {
    public companion object {
        /**
         * Every call returns the same shared instance, and equality still compares by value as in
         * any data class.
         */
        public fun internalError(): PaymentError = INTERNAL_ERROR
        public fun noInternet(): PaymentError = NO_INTERNET
        public fun serializationError(): PaymentError = SERIALIZATION_ERROR
        public fun requestTimedOut(): PaymentError = REQUEST_TIMED_OUT
        /**
         * code comes from the status value and message from its description; tag keeps its default.
         */
        public fun fromResponse(statusCode: HttpStatusCode): PaymentError =
            PaymentError(code = statusCode.value.toLong(), message = statusCode.description)

        /** A request was refused before it was sent because the named [header] had no value. */
        public fun missingAuthorization(header: String): PaymentError =
            PaymentError(code = 5L, message = "Missing $header")

        private val INTERNAL_ERROR = PaymentError(
            code = 1L,
            message = "Internal error",
        )
        private val SERIALIZATION_ERROR = PaymentError(
            code = 2L,
            message = "Serialization error",
        )
        private val NO_INTERNET = PaymentError(3, "No internet")
        private val REQUEST_TIMED_OUT = PaymentError(4, "Request timed out")
    }

    /**
     * Returns a copy in which only message is replaced by value and tag stays the same. A null
     * value gives back this same instance.
     */
    public fun withTag(value: String?): PaymentError =
        if (value != null) this.copy(message = value) else this

    /**
     * Starts with Error rather than the class name PaymentError.
     */
    override fun toString(): String {
        return "Error(code=$code, message=$message, tag=$tag)"
    }

}
