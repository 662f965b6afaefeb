package payment

import serialization.Required
import serialization.SerialName
import serialization.Serializable
import net.jalvovia.y_2

@Serializable
@SerialName("net.belteria.payment.Error")
public data class PaymentError(
    val code: Long,
    val message: String,
    @Required
    val tag: String = "net.belteria.payment",
) {
    /**
     * The fixed errors are shared instances with codes 1 to 4 and the default tag.
     */
    public companion object {
        public fun internalError(): PaymentError = INTERNAL_ERROR
        public fun noInternet(): PaymentError = NO_INTERNET
        public fun serializationError(): PaymentError = SERIALIZATION_ERROR
        public fun requestTimedOut(): PaymentError = REQUEST_TIMED_OUT
        /**
         * code comes from k0 and message from j0; tag keeps its default.
         */
        public fun fromStatusCode(statusCode: y_2): PaymentError =
            PaymentError(code = statusCode.k0().toLong(), message = statusCode.j0())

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

    public fun withTag(value: String?): PaymentError =
        if (value != null) this.copy(message = value) else this

    /**
     * Prints with the name Error instead of the class name.
     */
    override fun toString(): String {
        return "Error(code=$code, message=$message, tag=$tag)"
    }

}
