/*
 * One terms entry with required Title and Text, and optional Links that stay null when absent.
 */
package ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.Link

@Serializable
data class TermsAndConditionsEntry(
    @SerialName("Title")
    val title: String,
    @SerialName("Text")
    val text: String,
    @SerialName("Links")
    val links: List<Link>? = null,
)
