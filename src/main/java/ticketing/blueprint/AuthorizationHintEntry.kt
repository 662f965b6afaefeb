/*
 * Serializable pair read from the JSON keys Title and Text, each null when its key is absent.
 */
package ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Suppress("KDocMissingDocumentation", "PublicApiImplicitType")
data class AuthorizationHintEntry(
   @SerialName("Title")
   val title: String? = null,
   @SerialName("Text")
   val text: String? = null
)
