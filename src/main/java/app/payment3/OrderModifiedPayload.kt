/*
 * Serializes one timestamp under the "Since" key, converted to and from text by
 * Iso8601DateTimeSerializer.
 */
package app.payment3

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderModifiedPayload(
    @SerialName("Since")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    var since: DateTime
)
