/*
 * Serializable record pairing a payment provider and an active flag with a CustomerResult; every
 * field is nullable.
 */
package payment.data

import kotlinx.serialization.Serializable

@Serializable
data class AllCustomerResult(
    val paymentProvider: String?,
    val active: Boolean?,
    val customerResult: CustomerResult?
) {

    companion object
}
