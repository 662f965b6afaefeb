package personalization.api

/**
 * Explicit serial name keeps the serialized type name independent of this package.
 */
@kotlinx.serialization.Serializable
@kotlinx.serialization.SerialName("net.belteria.personalization.api.UserProperty")
data class UserProperty(
    @SerialAliases.Names("ID")
    val id: Long?,
    @SerialAliases.Names("UserID")
    val userId: Long?,
    val key: String?,
    val value: String?,
)
