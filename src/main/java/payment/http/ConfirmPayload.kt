/*
 * Serializable holder of organization, client, subject, payment method and provider, plus email,
 * authentication, transaction-type and operating-system values for a confirmation.
 */
package payment.http

import payment.data.PaymentMethod
import kotlinx.serialization.Serializable

/**
 * Every property is private and nullable, so other Kotlin code sees the values only through
 * serialization or toString.
 */
@Serializable
data class ConfirmPayload(
    private val organization:String?,
    private val organizationId:Long?,
    private val client:String?,
    private val clientId:Long?,
    private val subjectId:String?,
    private val paymentMethod: PaymentMethod?,
    private val paymentProviderName:String?,
    private val sendEmail:Boolean?,
    private val isAuthenticated:Boolean?,
    private val transactionType:Int?,
    private val operatingSystem:String?,
)
