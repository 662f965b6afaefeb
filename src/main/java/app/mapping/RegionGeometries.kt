package app.mapping

import app.geo.Coordinate
import app.geo.Polygon
import geojson.GeoJsonParser

/**
 * The areas of validity of the providers. Only the region in [GEOJSON] has outline data in the
 * project; the named boundaries are their bounding rectangles.
 */
object RegionGeometries {
    private fun rectangle(south: Double, west: Double, north: Double, east: Double) = Polygon(
        listOf(
            Coordinate(south, west), Coordinate(south, east), Coordinate(north, east),
            Coordinate(north, west), Coordinate(south, west),
        ).map { it.toMercator() }
    )

    fun loadRegionFromSource(): List<Polygon> = GeoJsonParser.parse(GEOJSON).toPolygons()

    /** Extra test regions; the project holds none. */
    fun rectangularRegions(): List<Polygon> = emptyList()

    fun germanRegionCollection() = listOf(rectangle(47.27, 5.87, 55.06, 15.04))
    fun aachenMultiPolygon() = listOf(rectangle(50.63, 5.97, 50.86, 6.22))
    fun hannoverBoundary() = listOf(rectangle(52.30, 9.60, 52.46, 9.92))
    fun austriaBoundary() = listOf(rectangle(46.37, 9.53, 49.02, 17.16))
}
