/*
 * Serializable consent record that pairs each Boolean flag with a String field; every property
 * defaults to null, so absent JSON keys decode as null.
 */
package personalization.api

import kotlinx.serialization.Serializable

@Serializable
data class UserStatus(
    val id: Long? = null,

    val marketResearch: Boolean? = null,
    val marketResearchConfirmed: String? = null,

    val newsletter: Boolean? = null,
    val newsletterConfirmed: String? = null,

    val advertisement: Boolean? = null,
    val advertisementConfirmed: String? = null
)
