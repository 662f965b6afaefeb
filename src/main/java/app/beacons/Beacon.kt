/*
 * Holds one beacon as serializable data, ordered by uuid, then major, then minor, ignoring every
 * other field when comparing.
 */
package app.beacons

import kotlinx.serialization.Serializable

@Serializable
data class Beacon(
    val type: String,
    val uuid: String,
    val major: Int,
    val minor: Int,
    val globalId: String,
    val level: Int,
    val elevation: Int,
    val coord: app.geo.Coordinate2d,
) : Comparable<Beacon> {
    override operator fun compareTo(other: Beacon): Int {
        var result = uuid.compareTo(other.uuid)
        if (result == 0) result = major - other.major
        return if (result == 0) minor - other.minor else result
    }

    /**
     * This empty companion lets other files attach factory extensions such as createBeacon.
     */
    companion object
}
