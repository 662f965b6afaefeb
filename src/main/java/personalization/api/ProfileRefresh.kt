package personalization.api

import kotlinx.serialization.Serializable

/**
 * The id of the refreshed profile.
 */
@Serializable
data class ProfileRefresh(val id: Long)
