package navigation

import app.device.Environment
import app.settings.Settings
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * Guides the user along a journey and reports locations, vehicle services and state changes to
 * its listeners.
 */
interface NavigationManager {
    /** Ends navigation: listeners get onStopNavigation, tracking stops and the tracking bundle is uploaded. */
    fun stop()

    /** Carries out an action the user chose. */
    fun performAction(type: Action.Type)

    /** The actions offered in the current state. */
    fun getActions(): List<Action>

    interface NavigationListener {
        fun onStopNavigation()
        fun onLocationUpdate(latitude: Double, longitude: Double, accuracy: Int)
        fun onRouteUpdate(lineId: String?, serviceList: List<String>)
        fun onResult(change: StateChange)
        fun onProgress(current: Int, total: Int)
    }

    /**
     * [efa] is the trip planner's URL, `http(s)://[user:password@]host[:port][/path]`.
     * Durations are ISO-8601 strings such as "PT2M".
     */
    @Serializable
    data class Configuration(
        val efa: String,
        val efaSettings: Settings.EFASettings? = null,
        val recalc: Recalc = Recalc(),
        val bundleUpload: BundleUpload? = null,
        val playback: Playback = Playback(),
    ) {
        /** When a deviation from the journey leads to a recalculation. */
        @Serializable
        data class Recalc(
            val enterVehicleMaxOffset: Duration = 2.minutes,
            val exitVehicleMaxOffset: Duration = 2.minutes,
            val exitVehicleMaxDistance: Double = 500.0,
            val walkMaxAccuracy: Int = 50,
            val walkMaxDistance: Double = 50.0,
        )

        /** Where the tracking bundle goes when navigation ends. */
        @Serializable
        data class BundleUpload(val url: String, val tripIdPrefix: String = "", val client: String? = null) {
            /** The environment the bundle's device information is read from; set at start. */
            @Transient
            var uploadState: Environment? = null
        }

        /** Replay speed factors per state; each recorded gap between events is multiplied by them. */
        @Serializable
        data class Playback(
            val enterVehicleMaxOffset: Double = 1.0,
            val exitVehicleMaxOffset: Double = 1.0,
            val exitVehicleMaxDistance: Double = 1.0,
        )

        companion object {
            fun parse(json: String): Configuration = app.device.json.decodeFromString(serializer(), json)
        }
    }
}
