/*
 * These nested objects only scope typealiases, so callers can write Customer.Update.Response for
 * CustomerUpdateResponse. DeletePaymethodId and FavourPaymentMethod both resolve to
 * PaymentResponse.
 */
package payment.http

/** The nested names the HTTP backend gives its response types. */
object Customer {
    object Update { typealias Response = CustomerUpdateResponse }
    object Confirm { typealias Response = ConfirmResponse }
    object Reactivate { typealias Response = ReactivateResponse }
    object DeletePaymethodId { typealias Response = PaymentResponse }
}

object CustomerPaymentInfo { typealias Response = CustomerPaymentInfoResponse }

object CustomerTokenize { typealias Response = CustomerTokenizeResponse }

object FavourPaymentMethod { typealias Response = PaymentResponse }
