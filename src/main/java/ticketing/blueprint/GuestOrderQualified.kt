/*
 * Wraps the list of provider strings serialized under the Providers key.
 */
package ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuestOrderQualified(@SerialName("Providers") val providers: List<String>)
