/*
 * A serializable display name for an authority: a name paired with its language.
 */
package pg

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.http.model.identity.AuthorityDisplayName")
class AuthorityDisplayName(
    @SerialName("Name")
    val name: String,
    @SerialName("Language")
    val language: String,
) {
    companion object
}
