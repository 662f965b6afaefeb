/*
 * Serializable geometry holding a type string and a list of polygons as its coordinates.
 */
package gis.model

import kotlinx.serialization.Serializable
import app.geo.Polygon

@Serializable
class GisMapGeometry(
    val type: String,
    val coordinates: List<Polygon>
)
