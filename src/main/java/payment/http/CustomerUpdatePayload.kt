package payment.http

import kotlinx.serialization.Serializable
import payment.data.AddressData
import payment.data.PaymentMethod
import payment.data.PaymentMethodData

/**
 * Private fields are still serialized; null fields are written as JSON null.
 */
@Serializable
data class CustomerUpdatePayload(
    private val organization: String?,
    private val organizationId: Long?,
    private val client: String?,
    private val clientId: Long?,
    private val subjectId: String?,
    private val paymentMethod: PaymentMethod?,
    private val paymentProviderName: String?,
    private val sendEmail: Boolean?,
    private val isAuthenticated: Boolean?,
    private val transactionType: Int?,
    private val address: AddressData?,
    private val paymethod: PaymentMethodData?,
    private val operatingSystem: String?,
)
