/*
 * Answer to a reactivation request; MockPaymentBackend sets unknownPaymentProvider and success as
 * opposites and sends no redirect.
 */
package app.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.payment.api.API.Customer.ReactivateProvider.Response")
data class ReactivateProviderResponse(
    val unknownPaymentProvider: Boolean,
    val redirectUrl: String?,
    val httpRedirect: Boolean,
    val requiresDob: Boolean,
    val success: Boolean
)
