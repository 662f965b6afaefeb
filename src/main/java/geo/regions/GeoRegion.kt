package geo.regions

import app.geo.BoundingBox
import app.geo.Coordinate2d
import app.geo.Polygon
import app.geo.boundingBox
import app.logging.LoggerFactory

/**
 * Contains sub areas and holes with this region.
 */
data class GeoRegion(val areas: List<Polygon>, val holes: List<Polygon>, private val boundingBox: BoundingBox) {

    /**
     * The bounding box is computed from the areas only; holes never widen it.
     */
    constructor(areas: List<Polygon>, holes: List<Polygon>) : this(areas, holes, areas.boundingBox())

    /**
     * A point is inside if it lies in exactly one more area than holes.
     * Any other difference than 0 or 1 is logged and treated as outside.
     */
    fun contains(coord: Coordinate2d): Boolean {
        val areaCount = areas.count { it.contains(coord) }
        val holeCount = holes.count { it.contains(coord) }

        // Example: a point inside two areas and one hole gives 2 - 1 = 1, so it is inside.
        return when (areaCount - holeCount) {
            1 -> true
            0 -> false
            else -> LoggerFactory.getLogger("LinkInfo").let { log ->
                log.d { "Contains failed!. Sum: $areaCount - $holeCount = ${areaCount - holeCount}" }
                log.d { "coord: ${coord.toCoordinate()}" }
                log.d { "areas: $areas" }
                log.d { "holes: $holes" }
            }.let { false }
        }
    }

    /**
     * Replaces the generated data class text with an "Info" label.
     */
    override fun toString(): String = "Info(areas=$areas, holes=$holes, boundingBox=$boundingBox)"
}
