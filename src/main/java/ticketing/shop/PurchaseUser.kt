/*
 * Describes a purchasing user for serialization; every field defaults to null, and the date of
 * birth is encoded and decoded through Iso8601DateTimeSerializer.
 */
package ticketing.shop

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.Serializable
import ticketing.UpperCaseApi

@Serializable
@UpperCaseApi
data class PurchaseUser(
    val firstName: String? = null,
    val lastName: String? = null,
    val gender: String? = null,
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val dob: DateTime? = null
)
