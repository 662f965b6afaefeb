/*
 * Holds the request data for a customer reactivation call as a kotlinx-serializable value. Every
 * field is nullable, so any of them may hold null.
 */
package payment.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import payment.data.PaymentMethod

/**
 * The serial name, not the Kotlin class name, identifies this type to kotlinx.serialization, for
 * example as a polymorphic type discriminator.
 */
@Serializable
@SerialName("net.belteria.payment.http.Customer.Reactivate.Payload")
data class ReactivatePayload(
    val organization: String?,
    val organizationId: Long?,
    val client: String?,
    val clientId: Long?,
    val paymentMethod: PaymentMethod?,
    val transactionType: Int?,
    val operatingSystem: String?
) {
    /**
     * Prints under the short label Payload instead of the class name, and any null field appears
     * as the text null.
     */
    override fun toString(): String =
        "Payload(organization=" + organization + ", organizationId=" + organizationId + ", client=" + client +
            ", clientId=" + clientId + ", paymentMethod=" + paymentMethod + ", transactionType=" + transactionType +
            ", operatingSystem=" + operatingSystem + ")"
}
