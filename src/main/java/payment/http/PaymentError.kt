/*
 * Serializable error with subject, message and numeric messageId, all non-nullable.
 */
package payment.http

import kotlinx.serialization.Serializable

@Serializable
data class PaymentError(
    val subject: String,
    val message: String,
    val messageId: Long
)
