/*
 * Result of a confirm-provider call, serialized under a fixed serial name, with
 * unknownPaymentProvider and success reported as two separate flags.
 */
package app.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.payment.api.API.Customer.ConfirmProvider.Response")
public data class ConfirmProviderResponse(
    public val unknownPaymentProvider: Boolean,
    public val success: Boolean
) {
    override fun toString(): String =
        "Response(unknownPaymentProvider=" + unknownPaymentProvider + ", success=" + success + ")"
}
