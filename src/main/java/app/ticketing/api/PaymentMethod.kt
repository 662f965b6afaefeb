/*
 * Enum of payment methods that can be looked up by declaration position.
 */
package app.ticketing.api

enum class PaymentMethod {
    Logpay, Paypal
    ;
    companion object {
        /**
         * first throws NoSuchElementException for any value outside 0..1.
         */
        fun findByOrdinal(value: Int) = entries.first { it.ordinal == value }
    }
}
//paypal method = 1
