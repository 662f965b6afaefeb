package app.stop

import app.geo.BoundingBox

/**
 * Represents an area that a [Stop] belongs to, with its geometry and bounding box.
 */
data class Area(
    val id: String,
    val name: String,
    val level: Short,
    val elevation: Short,
    val geometry: Geometry,
    val boundingBox: BoundingBox
)
