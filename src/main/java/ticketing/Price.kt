package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A price: its total and the currency it is given in. */
@Serializable
@SerialName("net.belteria.ticketing.Price")
data class Price(val total: Double, val currency: String = "EUR")
