/*
 * Extensions on a list of planar points: its enclosing BoundingBox, and the smallest geodesic
 * distance from a point to the segments joining consecutive points.
 */
package app.geo

import kotlin.math.max
import kotlin.math.min

fun List<Coordinate2d>.boundingBox(): BoundingBox {
    // An empty list yields an inverted box that contains no point.
    var minX = Double.MAX_VALUE
    var maxX = -Double.MAX_VALUE
    var minY = Double.MAX_VALUE
    var maxY = -Double.MAX_VALUE

    forEach {
        minX = min(it.x, minX)
        maxX = max(it.x, maxX)
        minY = min(it.y, minY)
        maxY = max(it.y, maxY)
    }

    return BoundingBox(Coordinate2d(minX, minY), Coordinate2d(maxX, maxY))
}

/**
 * Fewer than two points checks no segment and returns Double.MAX_VALUE.
 */
fun List<Coordinate2d>.distanceToLine(point: Coordinate2d) = (size - 1).let { size ->
    var minDistance = Double.MAX_VALUE

    repeat(size) {
        val start = this[it]
        val end = this[it + 1]

        val length2 = start.squaredDistanceTo(end)

        val distance = if (length2 == 0.0) {
            start.geodesicDistanceTo(point)
        } else {
            // t clamps the planar projection to the segment's ends.
            val t = max(0.0, min(1.0, dot(point - start, end - start) / length2))
            point.geodesicDistanceTo(start + (end - start) * t)
        }
        minDistance = min(minDistance, distance)
    }
    minDistance
}
