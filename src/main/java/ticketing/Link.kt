/*
 * A serializable title and URL pair, written under the keys "Title" and "Url".
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.example.ticketing.Link")
data class Link(
    @SerialName("Title") val title: String,
    @SerialName("Url") val url: String
)
