/*
 * Planar vector helpers for Coordinate2d: dot product, straight-line and squared distances in
 * projected units, and a geodesic distance that unprojects both points first.
 */
package app.geo

import kotlin.math.sqrt

fun dot(a: Coordinate2d, b: Coordinate2d) = a.x * b.x + a.y * b.y

fun geodesicDistance(a: Coordinate2d, b: Coordinate2d) =
    a.toCoordinate().distanceTo(b.toCoordinate())

// euclidean distance
fun distance(a: Coordinate2d, b: Coordinate2d): Double {
    val dx = b.x - a.x
    val dy = b.y - a.y
    return sqrt(dx * dx + dy * dy)
}

// squared euclidean distance
fun squaredDistance(a: Coordinate2d, b: Coordinate2d): Double {
    val dx = b.x - a.x
    val dy = b.y - a.y
    return dx * dx + dy * dy
}
