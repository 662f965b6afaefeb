/*
 * Serializable data holder for one language's terms and conditions, with a title, text and
 * optional links, all private to the class.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.TermsAndConditions")
data class TermsAndConditions(
    private val language: String,
    private val title: String,
    private val text: String,
    private val links: MutableList<Link>? = null
)
