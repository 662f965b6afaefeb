/*
 * A title and URL pair that kotlinx.serialization encodes under the fixed serial name given here.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("net.belteria.ticketing.ExternalPurchaseUrl") data class ExternalPurchaseUrl(
    val title: String,
    val url: String
)
