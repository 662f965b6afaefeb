/*
 * Pairs a token string with its expiry time and converts it to and from JSON through the shared
 * JsonProvider.json configuration. expiresOn goes through Iso8601DateTimeSerializer in both
 * directions, so toJson output is the form fromJson expects to read back.
 */
package app.controller

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import app.device.JsonProvider
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.cibo.Token")
class Token(
    val token: String,
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val expiresOn: DateTime
) {

    /**
     * Uses the generated serializer, so the JSON keys are the property names token and expiresOn.
     */
    fun toJson(): String =
        JsonProvider.json.encodeToString(
            Token.serializer(),
            this
        )

    /**
     * Two tokens are equal only when both the string and the expiry match, using DateTime's own
     * equals for the expiry.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Token) return false
        if (token != other.token) return false
        if (expiresOn != other.expiresOn) return false
        return true
    }

    override fun hashCode(): Int {
        var result = token.hashCode()
        result = 31 * result + expiresOn.hashCode()
        return result
    }

    override fun toString(): String {
        return "Token(token=$token, expiresOn=$expiresOn)"
    }

    companion object {

        /** Returns null when the input is null or cannot be parsed. */
        fun fromJson(json: String?) = json?.let {
            // Throwable is caught rather than only serialization errors, so any failure raised
            // while decoding becomes null.
            try {
                JsonProvider.json.decodeFromString(
                    Token.serializer(),
                    it
                )
            } catch (t: Throwable) {
                null
            }
        }
    }
}
