/*
 * A serializable authority with an entity ID and its display names.
 */
package pg

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.http.model.identity.FederatedActivationAuthority")
class FederatedActivationAuthority(
    @SerialName("EntityId")
    val entityId: String,
    @SerialName("DisplayNames")
    val displayNames: List<AuthorityDisplayName>,
) {
    companion object
}
