/*
 * Serializable request and response shapes for a password change, grouped under one object, with a
 * string decoder that uses the shared json configuration.
 */
package personalization.api

import kotlinx.serialization.Serializable
import personalization3.json

object ChangePassword {

    @Serializable
    data class Request(val name: String?,
                       val password: String?,
                       val newPassword: String?,
                       val client: String?,
                       val organization: String?) {
        companion object {
            // Returns null when the string cannot be decoded.
            fun deserializeFromString(str: String): Request? {
                // runCatching catches every exception thrown while decoding, so a caller cannot
                // tell a syntax error from a missing or mistyped field.
                return (runCatching { json.decodeFromString(serializer(), str) }).getOrNull()
            }
        }
    }

    @Serializable
    data class Response(
        val succeeded: Boolean?,
        val hasInvalidPassword: Boolean?,
        val authenticationFailed: Boolean?,
        val hasPwnedPassword: Boolean?,
        val failedCharacterClasses: List<Int>?,
        val subjectId: String?
    )
}

/**
 * These aliases let callers name both shapes without the ChangePassword prefix.
 */
typealias ChangePasswordRequest = ChangePassword.Request
typealias ChangePasswordResponse = ChangePassword.Response
