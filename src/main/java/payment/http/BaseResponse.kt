/*
 * Serializable sealed contract whose implementations each expose a nullable PaymentError status.
 */
package payment.http

import kotlinx.serialization.Serializable

@Serializable
sealed interface BaseResponse {
    val status: PaymentError?
}
