/*
 * Axis-aligned box over planar Coordinate2d values, where leftUpper holds the smallest x and y and
 * rightLower the largest; it tests containment, measures point distance in planar or geodesic
 * terms, and merges boxes.
 */
package app.geo

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

data class BoundingBox(private val leftUpper: Coordinate2d, private val rightLower: Coordinate2d) {
    val maxY get() = rightLower.y
    val minX get() = leftUpper.x
    val maxX get() = rightLower.x
    val minY get() = leftUpper.y

    /**
     * Both ranges are inclusive, so points on an edge count as inside.
     */
    fun contains(x: Double, y: Double) = x in minX..maxX && y in minY..maxY

    fun distanceToBox(point: Coordinate2d): Double {
        val px = max(minX, min(maxX, point.x))
        val py = max(minY, min(maxY, point.y))

        return point.geodesicDistanceTo(Coordinate2d(px, py))
    }

    fun distanceToXY(x: Double, y: Double): Double {
        // Zero when x lies within minX..maxX; e.g. with x range 0..10 and x = 13, dx = max(0,
        // max(-13, 3)) = 3.
        val dx = max(0.0, max(minX - x, x - maxX))
        val dy = max(0.0, max(minY - y, y - maxY))
        return sqrt(dx * dx + dy * dy)
    }

    fun distanceTo(point: Coordinate2d) = distanceToXY(point.x, point.y)

    fun union(other: BoundingBox): BoundingBox {
        return BoundingBox(
            Coordinate2d(
                min(leftUpper.x, other.leftUpper.x),
                min(leftUpper.y, other.leftUpper.y)
            ),
            Coordinate2d(
                max(rightLower.x, other.rightLower.x),
                max(rightLower.y, other.rightLower.y)
            )
        )
    }


    companion object {
        val world = BoundingBox(Coordinate2d.ZERO, Coordinate2d.ZERO)
    }
}
