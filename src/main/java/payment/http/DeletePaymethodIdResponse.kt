/*
 * Serializable result carrying a single success flag for a paymethod deletion.
 */
package payment.http

import kotlinx.serialization.Serializable

@Serializable
data class DeletePaymethodIdResponse(val success:Boolean)
