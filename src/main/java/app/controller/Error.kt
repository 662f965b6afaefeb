/*
 * Serializable error with numeric code, message and optional nested cause, encoded through the
 * shared JSON settings.
 */
package app.controller

import app.messages2.CheckAction
import app.messages2.Messages
import kotlinx.serialization.Serializable

@Serializable
data class Error(
    val code: Int,
    val message: String,
    val inner: Error? = null
) {
    /**
     * Stores the enum's integer and asks Messages for the text, passing the optional action.
     */
    constructor(code: ErrorCode, action: CheckAction? = null, inner: Error? = null)
            : this(code.code, Messages.errorMessage(code, action), inner)

    fun toJsonString(): String = JsonConfig.json.encodeToString(serializer(), this)
}
