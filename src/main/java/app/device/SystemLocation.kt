/*
 * Holds one location fix; the timestamp defaults to a new DateTime and the optional readings
 * default to null.
 */
package app.device

import app.geo.Coordinate

public data class SystemLocation(
    val wgs84: Coordinate,
    val accuracy: Double,
    val altitude: Double? = null,
    val level: Int? = null,
    val speed: Double? = null,
    val course: Double? = null,
    val timeStamp: DateTime = DateTime(),
    val isMockLocation: Boolean = false
)
