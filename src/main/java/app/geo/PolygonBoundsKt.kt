package app.geo

/**
 * Folding from the first box unions it with itself once, which leaves it unchanged.
 */
/** The function form GeoRegion builds its box with. */
fun boundingBoxOf(areas: List<Polygon>): BoundingBox = areas.boundingBox()

fun List<Polygon>.boundingBox(): BoundingBox = if (isEmpty()) BoundingBox.world else
    fold(this[0].boundingBox) { acc, polygon -> acc.union(polygon.boundingBox) }
