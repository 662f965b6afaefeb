/*
 * Holds a serializable stop with a name, a global id and an optional distance and position, and
 * builds one from a check-in payload or from event stop info. Equality and hashing use only the
 * name and the global id. As a result, the same stop reported at different distances compares
 * equal.
 */
package app.controller

import app.checkin.CheckInPayload
import app.geo.Coordinate
import app.tracking.Event
import kotlinx.serialization.Serializable

@Serializable
class Stop(
    val name: String,
    val globalId: String,
    val distance: Double? = null,
    val lat: Double? = null,
    val lon: Double? = null
) {
    // The getter forms the controller's log messages call.
    @JvmName("nameOf")
    fun getName(): String = name
    /**
     * The JvmName renames avoid a JVM signature clash with the property getters getName and
     * getGlobalId.
     */
    @JvmName("globalIdOf")
    fun getGlobalId(): String = globalId

    /**
     * A coordinate is returned only when both values are set, so lat 52.0 with a null lon gives
     * null.
     */
    val latLng: Coordinate?
        get() = if (lat != null && lon != null) Coordinate(lat, lon)
        else null

    // Two stops are equal when name and global id match; distance and position are ignored.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Stop) return false
        return name == other.name && globalId == other.globalId
    }

    /**
     * Uses the same two fields as equals, which keeps hash-based sets and maps consistent.
     */
    override fun hashCode(): Int = 31 * name.hashCode() + globalId.hashCode()

    override fun toString(): String =
        "Stop(name=$name, globalId=$globalId, distance=$distance, lat=$lat, lon=$lon)"

    companion object {
        /**
         * These two functions only delegate to fromPayload and fromStopData.
         */
        fun from(payload: CheckInPayload): Stop = fromPayload(payload)

        fun fromStopInfo(data: Event.StopInfo?): Stop? = fromStopData(data)

        /**
         * Position comes from the first coord entry, and an empty coord list makes first() throw.
         */
        fun fromPayload(payload: CheckInPayload): Stop = Stop(
            name = payload.stop,
            globalId = payload.stopId,
            lat = payload.coord.first().lat,
            lon = payload.coord.first().lon,
        )

        /**
         * Returns null for null data or for a missing name or stopId, while distance and
         * coordinate may be absent.
         */
        fun fromStopData(data: Event.StopInfo?): Stop? {
            if (data == null) return null

            val name = data.name ?: return null
            val globalId = data.stopId ?: return null

            return Stop(
                name = name,
                globalId = globalId,
                distance = data.distance,
                lat = data.coordinate?.lat,
                lon = data.coordinate?.lon
            )
        }
    }
}
