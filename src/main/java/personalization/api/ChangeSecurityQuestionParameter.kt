/*
 * Holds a security-question change (nullable value, key and user id) and builds it from JSON
 * through the shared json instance in personalization3.
 */
package personalization.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import personalization3.json

@Serializable
@SerialName("net.belteria.personalization.api.ChangeSecurityQuestionParameter")
data class ChangeSecurityQuestionParameter(
    public val value: String?,
    public val key: String?,
    public val userId: Long?
) {
    public companion object {
        // Returns null when the string cannot be parsed.
        public fun fromJson(data: String): ChangeSecurityQuestionParameter? =
            try {
                json.decodeFromString(serializer(), data)
            } catch (e: Throwable) {
                // Catching Throwable turns any failure, whether malformed JSON or a wrong field
                // type, into null, so callers cannot tell why it failed.
                null
            }
    }
}
