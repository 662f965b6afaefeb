/*
 * Tests whether a projected point lies in a region, converting geographic locations with
 * toMercator before the check.
 */
package geo.regions

import app.geo.Coordinate
import app.geo.Coordinate2d

interface CoordContainer {

    fun containsPoint(coord: Coordinate2d): Boolean

    fun containsLocation(coord: Coordinate): Boolean = containsPoint(coord.toMercator())
}
