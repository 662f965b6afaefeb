package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes; the serial name stays fixed
 * even if this class moves package.
 */
@Serializable
@SerialName("net.belteria.efa.model.Leg")
data class Leg(
    val duration: Int = 0,
    val distance: Int = 0,
    val isRealtimeControlled: Boolean = false,
    val realtimeStatus: List<RealtimeStatus> = emptyList(),
    val origin: Location2? = null,
    val destination: Location2? = null,
    val transportation: Transportation? = null,
    val infos: List<Info>? = null,
    val hints: List<Hint>? = null,
    val stopSequence: List<Location2>? = null,
    val footPathInfo: List<FootPathInfo>? = null,
    val coords: List<@Serializable(with = EfaCoordSerializer::class) EfaCoord>? = null,
    val pathDescriptions: List<PathDescription>? = null,
    val interchange: Interchange? = null,
    val toCoordsIndex: Int? = null,
) {

    /**
     * Prints only three fields, leaving out long lists such as coords and stopSequence.
     */
    override fun toString(): String {
        return "Leg(origin=$origin, destination=$destination, transportation=$transportation)"
    }
}
