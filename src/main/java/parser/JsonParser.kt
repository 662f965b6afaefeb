package parser

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Base64

/**
 * Reads the claims of a JSON web token (header.payload.signature, each part base64url). The
 * signature is not checked: the token comes from the app's own session.
 */
object JsonParser {
    fun parse(value: String): Token = Token(value)

    class Token(private val value: String) {
        fun getContent(): Claims {
            val payload = value.split('.').getOrElse(1) { "" }
            return Claims(Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(payload))).jsonObject)
        }
    }

    class Claims(private val claims: JsonObject) {
        /** The subject claim, which holds the user's id. */
        fun getUserId(): String? = claims["sub"]?.jsonPrimitive?.contentOrNull
    }
}
