/*
 * Geographic latitude/longitude point with value equality, truncation to five decimals, projection
 * to planar Mercator-style Coordinate2d (inverted by Coordinate2d.toCoordinate), and a
 * great-circle distance in meters; it serializes through CoordinateSerializer as a two-number
 * list.
 */
package app.geo

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tan
import kotlinx.serialization.Serializable

@Serializable(with = CoordinateSerializer::class)
class Coordinate(val lat: Double, val lon: Double) {
    fun distanceTo(other: Coordinate): Double {
        return Coordinate.distance(this, other)
    }

    /**
     * Truncates toward zero rather than rounding: lat 12.3456789 becomes 1234567.89, then 1234567,
     * then 12.34567; -1.234567 becomes -1.23456.
     */
    fun round(): Coordinate = 10.0.pow(5).let { factor ->
        Coordinate((lat * factor).toInt() / factor, (lon * factor).toInt() / factor)
    }

    fun toMercator(): Coordinate2d {

        val originShift = 20037508.34
        val lonCoordinate = lon * originShift / 180.0

        // y axis is flipped and shifted by this offset
        val yOffset = 12_000_000 // 12 Million
        // Standard Mercator latitude formula in degrees, afterwards scaled by originShift / 180 in
        // the same way as longitude.
        var latCoordinate =
            ln(tan((90.0 + lat) * Math.PI / 360.0)) / (Math.PI / 180.0)
        latCoordinate = latCoordinate * originShift / 180.0
        return Coordinate2d(lonCoordinate, yOffset - latCoordinate)

    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Coordinate) return false

        // Double.compareTo makes NaN equal NaN and 0.0 differ from -0.0, which stays consistent
        // with the Double.hashCode values used in hashCode.
        if (lat.compareTo(other.lat) != 0) return false
        if (lon.compareTo(other.lon) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = lat.hashCode()
        result = 31 * result + lon.hashCode()
        return result
    }

    override fun toString(): String {
        return "Coordinate(lat=$lat, lon=$lon)"
    }

    companion object {
        // haversine distance in meters
        fun distance(a: Coordinate, b: Coordinate): Double {
            val deltaLat = b.lat - a.lat
            val deltaLon = b.lon - a.lon
            val factor = Math.PI / 180
            return 12742 * asin(
                sqrt(
                    0.5 - cos(factor * deltaLat) / 2
                            + cos(factor * a.lat) * cos(factor * b.lat) * (1 - cos(factor * deltaLon)) / 2
                )
            ) * 1000
        }
    }

}
