/*
 * Describes ticket validity as a period kind plus minutes and expiry entries, where missing
 * Minutes or Expiry decode as 0 and empty.
 */
package ticketing.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.data.shop.ValidityModel")
public data class ValidityModel(
    @SerialName("Period")
    public val period: ValidityModelPeriod,
    @SerialName("Minutes")
    public val minutes: Int = 0,
    @SerialName("Expiry")
    public val expiryList: List<Expiry> = emptyList(),
)
