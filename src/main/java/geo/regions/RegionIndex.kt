/*
 * Answers whether a projected point lies inside any region, loading the region tiles near that
 * point on demand.
 */
package geo.regions

import app.geo.Coordinate2d
import gis.provider.source.DataSource
import gis.provider.source.DataVersion
import gis.provider.source.TiledSource

class RegionIndex(dataVersion: DataVersion, linkFileSource: DataSource) :
    CoordContainer {

    private val regions = TiledSource(RegionLoader(linkFileSource))

    /**
     * Returns true at the first loaded region that contains the point, including regions loaded
     * for earlier queries.
     */
    override fun containsPoint(coord: Coordinate2d): Boolean {
        regions.loadLeafsNear(coord)
        regions.loadedInfos().forEach {
            if (it.contains(coord))
                return true
        }

        return false
    }
}
