/*
 * Serializable credit record holding limit, usage, credit type, validity windows, ticket and
 * tariff details.
 */
package payment.http

import app.device.DateTime
import kotlinx.serialization.Serializable

/**
 * Numeric fields take zero when absent from decoded input, while nullable fields have no defaults.
 */
@Serializable
data class CreditDetail(
    val creditLimit: Double = 0.0,
    val creditType: Int = 0,
    val creditObject: Int = 0,
    val validFrom: DateTime,
    val validUntil: DateTime?,
    val creditValidFrom: DateTime?,
    val creditValidUntil: DateTime?,
    val creditPeriod: Int = 0,
    val ticketClass: String?,
    val ticketName: String?,
    val tariff: String?,
    val usedCredit: Double = 0.0,
    val paymentAgreementCreditId: String?,
)
