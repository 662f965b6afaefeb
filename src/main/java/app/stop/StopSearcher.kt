/*
 * Answers stop lookups near a coordinate from a tiled index. Each public method first loads the
 * index tiles near the coordinate, then scans `loadedInfos()` and builds a `StopSearchResult`
 * whose distance lists line up with the returned stops. Stops that appear more than once under the
 * same id are merged into one entry with the union of their areas. The by-name methods narrow
 * these scans to one area id or one stop id.
 */
package app.stop

import app.geo.Coordinate2d
import gis.provider.source.DataSource
import gis.provider.source.DataVersion
import gis.provider.source.TiledSource

/**
 * @param dataVersion version of the data we'll be using
 * @param fileSource a data source to source data files from
 */
class StopSearcher(dataVersion: DataVersion, fileSource: DataSource) : StopFinder {

    private val index = TiledSource(StopParser(fileSource, dataVersion))

    override fun findNearbyByName(globalId: String, coord: Coordinate2d): StopSearchResult {
        // Tiles must be loaded before `loadedInfos()` is read, or the scan may miss stops around
        // `coord`.
        index.loadLeafsNear(coord)
        val stop = index.loadedInfos().firstOrNull { stop ->
            stop.areas.any { it.id == globalId }
        } ?: return StopSearchResult.empty()

        // Only the areas whose id matches are kept, so the result holds one stop with just those
        // areas; `create` then sorts them by distance.
        val areas = stop.areas.filter { it.id == globalId }
        val distances = areas.map { it.geometry.distanceTo(coord) }

        return StopSearchResult.create(
            stops = listOf(stop.copy(areas = areas)),
            distances = listOf(distances),
        )
    }

    /**
     * Find a stop by id within 1 km of the coordinate
     */
    override fun findWithinByName(globalId: String, coord: Coordinate2d): StopSearchResult {
        return findWithin(coord = coord, radius = 1_000.0).forStop(globalId)
    }

    override fun findNearby(coord: Coordinate2d, radius: Double): StopSearchResult {
        index.loadLeafsNear(coord)

        // keep only stops within the radius
        // the distances are needed for sorting and for the result
        val distances = mutableMapOf<String, Double>()
        val stops = mutableListOf<Stop>()
        for (stop in index.loadedInfos()) {
            // The stop's bounding box is checked first so that stops clearly out of range skip all
            // of their areas.
            if (stop.boundingBox.distanceTo(coord) > radius) continue

            val closeAreas = mutableListOf<Area>()
            for (area in stop.areas) {
                // cheap bounding box check first, then the exact geometry
                var distance = area.boundingBox.distanceTo(coord)

                if (distance < radius) {
                    // The exact geometry is measured only when the bounding box is inside the
                    // radius. For example, with radius 500, a box distance of 300 and a geometry
                    // distance of 620, the area is dropped.
                    distance = area.geometry.distanceTo(coord)
                }

                if (distance < radius) {
                    // Distances are keyed by area id across all stops, and every kept area has an
                    // entry, which the `!!` lookups below rely on.
                    distances[area.id] = distance
                    closeAreas.add(area)
                }
            }

            if (closeAreas.isNotEmpty()) {
                val i = stops.indexOfFirst { it.id == stop.id }
                if (i < 0) {
                    stops.add(stop.copy(areas = closeAreas))
                } else {
                    // For a repeated stop id, the new close areas come first, and `distinctBy`
                    // keeps the first area seen for each id.
                    stops[i] = stop.copy(areas = (closeAreas + stops[i].areas).distinctBy { it.id })
                }
            }
        }

        // sort stop areas by distance
        for (i in stops.indices) {
            stops[i] = stops[i].copy(areas = stops[i].areas.sortedWith(compareBy { distances[it.id]!! }))
        }

        // sort stops by distance to first area
        if (stops.size > 1) {
            // After the sort above, each stop's first area is its nearest, so stops are ordered by
            // their closest area.
            stops.sortWith(compareBy { distances[it.areas.first().id]!! })
        }

        val distanceLists = stops.map { stop ->
            stop.areas.map { area ->
                distances[area.id]!!
            }
        }

        return StopSearchResult(stops, distanceLists)
    }

    override fun findWithin(coord: Coordinate2d, radius: Double): StopSearchResult {
        index.loadLeafsNear(coord)

        // gather stops within the radius
        val result = mutableListOf<Pair<Stop, Double>>()
        for (stop in index.loadedInfos()) {
            // Distance is measured to the stop's own coordinate, not to its areas, so each stop
            // gets a single distance.
            val distance = stop.coord.distanceTo(coord)
            if (distance < radius) {
                val i = result.indexOfFirst { it.first.id == stop.id }
                if (i < 0) {
                    result.add(stop to distance)
                } else {
                    val current = result[i].first
                    val newAreas = (stop.areas + current.areas).distinctBy { it.id }
                    // A repeated stop gets the merged areas, and its distance is replaced by the
                    // one from the later occurrence.
                    result[i] = stop.copy(areas = newAreas) to distance
                }
            }
        }

        if (result.size > 1) {
            result.sortWith(compareBy { it.second })
        }

        val stops = result.map { it.first }
        val distances = result.map { listOf(it.second) }

        return StopSearchResult(stops, distances)
    }
}
