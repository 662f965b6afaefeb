/*
 * Serializable model read from the JSON keys Hint and DocumentTypes; either one is null when its
 * key is absent.
 */
package ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Suppress("KDocMissingDocumentation", "PublicApiImplicitType")
data class Authorization(
   @SerialName("Hint")
   val hint: Map<String, AuthorizationHintEntry>? = null,
   @SerialName("DocumentTypes")
   val documentTypes: List<DocumentType>? = null
)
