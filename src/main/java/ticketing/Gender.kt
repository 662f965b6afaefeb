package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A passenger's gender. */
@Serializable
@SerialName("net.belteria.ticketing.Gender")
enum class Gender { MALE, FEMALE, DIVERSE }
