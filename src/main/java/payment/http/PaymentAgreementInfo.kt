package payment.http

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.Serializable

/**
 * confirmedOn, validUntil and creditDetail have no default, so decoding needs a value for each
 * even though null is allowed.
 */
@Serializable
data class PaymentAgreementInfo(
    val payerName: String = "",                 // Name of payer
    val payerEmail: String = "",                // Payer email
    val paymentAgreementRelation: Int = 0,
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val confirmedOn: DateTime?,                 // Date the agreement was confirmed
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val validUntil: DateTime?,                  // Date the agreement is valid until
    val creditDetail: List<CreditDetail>?,      // Credit details
    val active: Boolean = false                 // Agreement is active
)
