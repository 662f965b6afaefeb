/*
 * Holds the result of a reactivation call as serializable boolean flags, and redirectUrl is the
 * only field that can be null.
 */
package payment.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.payment.http.Customer.Reactivate.Response")
data class ReactivateResponse(
    val unknownPaymentProvider: Boolean,
    val redirectUrl: String?,
    val httpRedirect: Boolean,
    val requiresDob: Boolean,
    val success: Boolean
) {
    /**
     * Labels the output Response instead of ReactivateResponse and lists each field, for example
     * success=false.
     */
    override fun toString(): String =
        "Response(unknownPaymentProvider=" + unknownPaymentProvider + ", redirectUrl=" + redirectUrl +
            ", httpRedirect=" + httpRedirect + ", requiresDob=" + requiresDob + ", success=" + success + ")"
}
