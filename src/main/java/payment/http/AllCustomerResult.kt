/*
 * Serializable record pairing a nullable provider name and active flag with a CustomerResult.
 */
package payment.http

import kotlinx.serialization.Serializable

@Serializable
data class AllCustomerResult(
    val paymentProvider: String?,
    val active: Boolean?,
    val customerResult: CustomerResult?,
)
