/*
 * Serializable response holding two required boolean flags, read from JSON fields HasEntitlement
 * and IsLastCheckOutByBackend.
 */
package app.checkin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.cibo.http.models.Entitlement.Response")
data class EntitlementResponse(
    @SerialName("HasEntitlement")
    val hasEntitlement: Boolean,
    @SerialName("IsLastCheckOutByBackend")
    val isLastCheckOutByBackend: Boolean,
)
