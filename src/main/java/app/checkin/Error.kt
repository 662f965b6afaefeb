/*
 * Serializable error detail in which every field has a default, so decoding still succeeds when
 * any field is absent.
 */
package app.checkin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * MessageID falls back to -1 when missing.
 */
@Serializable
@SerialName("net.belteria.cibo.http.models.Error")
data class Error(
    @SerialName("Subject")
    val subject: String = "",
    @SerialName("Message")
    val message: String = "",
    @SerialName("MessageID")
    val messageID: Int = -1
)
