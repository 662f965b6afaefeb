/*
 * Classifies a list of coordinates by shape and measures the distance from a coordinate to that
 * shape. Each subtype delegates the measurement to its point, line or polygon. An empty geometry
 * reports Double.MAX_VALUE, so it is farther away than any real shape.
 */
package app.stop

import app.geo.Coordinate2d

sealed class Geometry {
    abstract fun distanceTo(coord: Coordinate2d): Double

    data object None : Geometry() {
        override fun distanceTo(coord: Coordinate2d): Double = Double.MAX_VALUE
    }

    data class Point(val coord: Coordinate2d) : Geometry() {
        /**
         * Uses only the first coordinate and throws on an empty list; create calls it only for
         * single-element lists.
         */
        constructor(coords: List<Coordinate2d>) : this(coords[0])
        override fun distanceTo(coord: Coordinate2d): Double = this.coord.geodesicDistanceTo(coord)
    }

    data class Line(val line: app.geo.Line) : Geometry() {
        constructor(coords: List<Coordinate2d>) : this(app.geo.Line(coords))
        override fun distanceTo(coord: Coordinate2d): Double = line.distanceTo(coord)
    }

    data class Area(val polygon: app.geo.Polygon) : Geometry() {
        constructor(coords: List<Coordinate2d>) : this(app.geo.Polygon(coords))
        override fun distanceTo(coord: Coordinate2d): Double = polygon.distanceTo(coord)
    }

    companion object {
        fun create(coords: List<Coordinate2d>) = when {
            coords.isEmpty() -> None
            coords.size == 1 -> Point(coords)
            // This runs after the size check, so a ring needs at least two entries; [a, b, a]
            // becomes a polygon and [a, b] a line.
            coords.first() == coords.last() -> Area(coords)
            else -> Line(coords)
        }
    }
}
