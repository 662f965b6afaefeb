/*
 * Holds the reply to a marketing confirmation; every field defaults to null, so keys absent from
 * the JSON decode as null instead of failing.
 */
package personalization.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.personalization.api.ConfirmMarketing.Response")
data class ConfirmMarketingResponse(
    val confirmed: Boolean? = null,
    val subjectId: String? = null,
    val success: Boolean? = null
) {
    override fun toString(): String =
        "Response(confirmed=$confirmed, subjectId=$subjectId, success=$success)"
}
