/*
 * Holds the trip planner options as a serializable data class. Every field has a default, so
 * decoded JSON may leave any of them out.
 */
package app.settings

import kotlinx.serialization.Serializable

object Settings {
    /** The user's trip planner options that every trip request carries. */
    @Serializable
    data class EFASettings(
        val exclMOT: List<String> = emptyList(),
        val changeSpeed: String = "",
        val useProxFootSearch: Boolean = false,
        val routeType: String = "",
        val noSolidStairs: Boolean = false,
        val noEscalators: Boolean = false,
        val noElevators: Boolean = false,
        val wheelchair: Boolean = false,
        val trITMOTvalue100: String = "",
    )
}
