/*
 * Planar polygon: even-odd ray-cast containment guarded by a lazily built bounding box, and a
 * distance that is zero inside, otherwise the distance to its vertex chain.
 */
package app.geo

import kotlinx.serialization.Serializable

@Serializable(with = PolygonSerializer::class)
data class Polygon(val coords: List<Coordinate2d>) {
    val boundingBox by lazy { coords.boundingBox() }

    operator fun contains(coord: Coordinate2d) = containsXY(coord.x, coord.y)
    fun distanceTo(coord: Coordinate2d) = if (coord in this) {
        0.0
    } else {
        coords.distanceToLine(coord)
    }


    fun containsXY(x: Double, y: Double): Boolean {
        // ray-casting algorithm (even-odd rule)

        if (!boundingBox.contains(x, y)) return false

        // Starting from the last vertex closes the ring; an empty polygon never reaches this,
        // since its inverted box rejects every point.
        var positionB = coords.last()
        var oddNodes = false

        coords.forEach { positionA ->
            if (
                (positionA.y > y) != (positionB.y > y) &&
                x < (positionB.x - positionA.x) * (y - positionA.y) / (positionB.y - positionA.y) + positionA.x
            ) oddNodes = !oddNodes
            positionB = positionA
        }
        return oddNodes

    }
}
