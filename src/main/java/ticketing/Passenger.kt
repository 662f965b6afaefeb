/*
 * Holds a passenger's gender, names and birth date for serialization; every field is nullable with
 * no default.
 */
package ticketing

import app.device.DateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.Passenger")
data class Passenger(
    val gender: Gender?,
    val firstName: String?,
    val lastName: String?,
    val birthDate: DateTime?
)
