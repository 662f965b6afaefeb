/*
 * Carries a subject's marketing consent flags for advertisement, market research and newsletter,
 * along with client and organization, and decodes them from JSON through the shared json instance.
 */
package personalization.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import personalization3.json

@Serializable
@SerialName("net.belteria.personalization.api.ConfirmMarketing.Request")
data class ConfirmMarketingRequest(
    val advertisement: Boolean,
    val client: String,
    val marketResearch: Boolean,
    val newsletter: Boolean,
    val organization: String,
    val subjectId: String
) {
    /**
     * Prints under the short name Request, which is the last segment of the serial name, not the
     * Kotlin class name.
     */
    override fun toString(): String =
        "Request(advertisement=$advertisement, client=$client, marketResearch=$marketResearch, " +
            "newsletter=$newsletter, organization=$organization, subjectId=$subjectId)"

    public companion object {
        // Returns null when the string cannot be parsed.
        public fun fromJson(data: String): ConfirmMarketingRequest? =
            try {
                // None of the six fields has a default, so JSON that lacks any of them fails to
                // decode and yields null.
                json.decodeFromString(serializer(), data)
            } catch (e: Throwable) {
                null
            }
    }
}
