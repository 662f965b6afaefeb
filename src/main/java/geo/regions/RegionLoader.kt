/*
 * Decodes one tile's bytes into polygons and sorts each one into areas or holes. All the polygons
 * in the tile go into a single GeoRegion, or none when the tile has no polygons.
 */
package geo.regions

import app.geo.Coordinate2d
import app.geo.Polygon
import gis.provider.source.ByteReader
import gis.provider.source.DataSource
import gis.provider.source.TiledSource

class RegionLoader(stopSource: DataSource) : TiledSource.Parser<GeoRegion>(stopSource) {

    private fun readPointCount(reader: ByteReader) = reader.readShort().toInt()
    /**
     * A zero byte yields true, which the parser treats as an area, and any other value marks a
     * hole.
     */
    private fun readBoolFlag(reader: ByteReader) = reader.readUnsignedByte() == 0

    override fun parseInfos(byteArray: ByteArray): List<GeoRegion>  {
        val reader = ByteReader(byteArray)
        // Each record is a flag byte, a signed short point count, then that many pairs of ints. A
        // negative count yields no points.
        val regionCount = reader.readInt()

        val areas = mutableListOf<Polygon>()
        val holes = mutableListOf<Polygon>()

        repeat(regionCount) {
            val isArea = readBoolFlag(reader)
            val pointCount = readPointCount(reader)
            val points = mutableListOf<Coordinate2d>()
            repeat(pointCount) {
                val x = reader.readInt()
                val y = reader.readInt()

                // Stored ints are divided by 100, so x = 12345 becomes 123.45.
                val coord = Coordinate2d(x/100.0, y/100.0)
                points.add(coord)
            }

            val polygon = Polygon(points)

            if (isArea) {
                areas.add(polygon)
            } else {
                holes.add(polygon)
            }
        }

        return if (areas.isEmpty() && holes.isEmpty()) {
            emptyList()
        } else {
            listOf(GeoRegion(areas, holes))
        }
    }
}
