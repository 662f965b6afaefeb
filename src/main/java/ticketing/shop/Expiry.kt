package ticketing.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One expiry rule of a [ValidityModel]: on [weekDay] the ticket runs [expiryMinutes] past the period's end. */
@Serializable
data class Expiry(
    @SerialName("WeekDay") val weekDay: ValidityModelExpiry = ValidityModelExpiry.Unknown,
    @SerialName("ExpiryMinutes") val expiryMinutes: Int = 0,
)
