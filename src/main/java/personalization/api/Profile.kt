package personalization.api

import kotlinx.serialization.Serializable

/**
 * The user's profile as the OData UserProfile list gives it, with its User expanded.
 */
@Serializable
data class Profile(
    val id: Long?,
    val user: User? = null,
) {
    @Serializable
    data class User(
        val name: String? = null,
        val userProperty: List<UserProperty>? = null,
    )
}
