/*
 * Serializable record of a payer's agreement; confirmedOn, validUntil and creditDetail have no
 * defaults, so callers must pass them, even as null.
 */
package payment.data

import app.device.DateTime
import kotlinx.serialization.Serializable

@Serializable
data class PaymentAgreementInfo(
    val payerName: String = "",
    val payerEmail: String = "",
    val paymentAgreementRelation: Int = 0,
    val confirmedOn: DateTime?,
    val validUntil: DateTime?,
    val creditDetail: List<CreditDetail>?,
    val active: Boolean = false
    )
