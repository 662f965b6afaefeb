/*
 * Holds the serializable outcome of saving a favoured payment method, which is a single success
 * flag.
 */
package app.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.payment.api.API.Customer.FavourPaymentMethod.Response")
data class FavourPaymentMethodResponse(
    /** Whether the payment method was correctly saved */
    val success: Boolean,
) {

    /**
     * Labels the output Response instead of using the full class name.
     */
    override fun toString(): String = "Response(success=$success)"
}
