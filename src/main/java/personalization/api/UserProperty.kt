/*
 * Serializable key-value property attached to a user.
 */
package personalization.api

/**
 * When decoding JSON, "ID" and "UserID" are also accepted as keys for id and userId.
 */
@kotlinx.serialization.Serializable
@kotlinx.serialization.SerialName("net.belteria.personalization.api.UserProperty")
data class UserProperty(
    @kotlinx.serialization.json.JsonNames("ID")
    val id: Long?,
    @kotlinx.serialization.json.JsonNames("UserID")
    val userId: Long?,
    val key: String?,
    val value: String?,
)
