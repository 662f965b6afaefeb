/*
 * Holds the serializable outcome of deleting a payment method, which is a single success flag.
 */
package app.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.payment.api.API.Customer.DeletePaymethodId.Response")
data class DeletePaymethodIdResponse(
    /** Whether the payment method was correctly deleted */
    val success: Boolean,
) {

    /**
     * Prints the short label Response instead of the class name.
     */
    override fun toString(): String = "Response(success=$success)"
}
