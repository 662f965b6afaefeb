package app.token

import app.device.JsonProvider
import kotlinx.serialization.Serializable
import java.util.Base64

/** A JSON Web Token, of which only the payload's profile id is read. */
class AccessToken(val payload: Payload) {
    @Serializable
    data class Payload(val profileId: String? = null)

    companion object {
        /** Decodes the payload, the second of the token's dot-separated base64url parts. */
        fun decode(jwt: String): AccessToken {
            val part = jwt.split('.')[1]
            val text = String(Base64.getUrlDecoder().decode(part))
            return AccessToken(JsonProvider.json.decodeFromString(Payload.serializer(), text))
        }
    }
}
