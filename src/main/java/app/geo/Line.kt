/*
 * Planar polyline whose distance to a point is its nearest segment's geodesic distance.
 */
package app.geo

data class Line(val coords: List<Coordinate2d>) {
    private val boundingBox by lazy { coords.boundingBox() }

    fun distanceTo(coord: Coordinate2d) = coords.distanceToLine(coord)
}
