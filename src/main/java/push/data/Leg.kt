/*
 * Serializable route leg holding service identifiers, a transport code and its stop list under
 * capitalized wire names.
 */
package push.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.push.data.Leg")
data class Leg(
    @SerialName("Service") val service: String,
    @SerialName("ServiceKey") val serviceKey: String,
    @SerialName("MeansOfTransport") val meansOfTransport: Int,
    @SerialName("Description") val description: String,
    @SerialName("Stops") val stops: List<SimpleOdv>
)
