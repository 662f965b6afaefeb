/*
 * Serializable holder of optional name, password and client strings, each null when absent from
 * decoded input.
 */
package personalization.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.personalization.http.HTTP.Profile.deleteUserProfile.<anonymous>.Payload")
data class Payload (
        val name: String? = null,
        val password: String? = null,
        val client: String? = null
)
