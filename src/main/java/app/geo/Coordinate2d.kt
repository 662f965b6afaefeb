/*
 * Planar point in the space produced by Coordinate.toMercator, with vector arithmetic, Euclidean
 * and squared distances, and a geodesic distance that converts both points back to Coordinate
 * before measuring; it serializes through Coordinate2dSerializer.
 */
package app.geo

import kotlin.math.atan
import kotlin.math.exp
import kotlinx.serialization.Serializable

@Serializable(with = Coordinate2dSerializer::class)
class Coordinate2d(val x: Double, val y: Double) {
    fun toCoordinate(): Coordinate {
        // inverse of Coordinate.toMercator
        val originShift = 20037508.34
        val yOffset = 12_000_000 // 12 Million
        val lon = x / originShift * 180.0
        // Inverse Mercator: the y offset is undone and the scaled value turned into radians v,
        // then lat = 2·atan(e^v) − π/2, converted back to degrees.
        val lat = (2 * atan(exp((yOffset - y) / originShift * 180.0 * Math.PI / 180)) - Math.PI / 2) * (180.0 / Math.PI)
        return Coordinate(lat, lon)
    }

    fun distanceTo(coord: Coordinate2d) = distance(this, coord)
    fun squaredDistanceTo(coord: Coordinate2d) = squaredDistance(this, coord)
    infix operator fun minus(other: Coordinate2d) = Coordinate2d(x - other.x, y - other.y)
    fun geodesicDistanceTo(coord: Coordinate2d) = geodesicDistance(this, coord)
    infix operator fun plus(other: Coordinate2d) = Coordinate2d(x + other.x, y + other.y)
    operator fun times(scalar: Double) = Coordinate2d(x * scalar, y * scalar)

    /**
     * Same compareTo-based equality as Coordinate, so NaN components compare equal and hashCode
     * stays consistent with equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Coordinate2d) return false

        if (x.compareTo(other.x) != 0) return false
        if (y.compareTo(other.y) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        return result
    }

    override fun toString(): String {
        return "Coordinate2d(x=$x, y=$y)"
    }

    companion object {
        val ZERO = Coordinate2d(0.0, 0.0)
    }
}
