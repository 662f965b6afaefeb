/*
 * Serializable map area holding its id, ordering and placement values, a name, and the polygons
 * that outline it.
 */
package ticketing.data

import app.geo.Coordinate2d
import app.geo.Polygon
import kotlinx.serialization.Serializable

@Serializable
class GisArea(
    val gisId: Long,
    val drawClass: Int,
    val sortKey: Long,
    val center: Coordinate2d,
    val level: Int,
    val zIndex: Int,
    val name: String,
    val polygons: List<Polygon>
)
