package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The payment providers through which a product may be bought without an account. */
@Serializable
@SerialName("net.belteria.ticketing.GuestOrderConfiguration")
data class GuestOrderConfiguration(val providers: List<String>? = null)
