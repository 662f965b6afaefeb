/*
 * Pairs a title map and a URL map of strings, both read and written through MapSerializer.
 */
package ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExternalPurchaseUrl(
	@SerialName("Title")
	@Serializable(with = MapSerializer::class)
	val title: Map<String, String>,
	@SerialName("Url")
	@Serializable(with = MapSerializer::class)
	val url: Map<String, String>
)
