package app.navigation

/** A point's distance to a polyline and the segment (start and end coordinate index) nearest to it. */
data class ProjectionResult(val distance: Double, val segmentIndex: Int, val coordIndex: Int)
