/*
 * Serializable holder of organization, client, paymethod ID and provider name, each nullable and
 * private.
 */
package payment.http

import kotlinx.serialization.Serializable

@Serializable
data class DeletePaymethodIdPayload(
    private val organization:String?,
    private val organizationId:Long?,
    private val client:String?,
    private val clientId:Long?,
    private val paymethodId:String?,
    private val providerName:String?,
)
