/*
 * Searches for stops near a point, either by distance or by name, in Mercator or geographic
 * coordinates.
 */
package app.stop

import app.geo.Coordinate
import app.geo.Coordinate2d

interface StopFinder {
    /**
     * Location variants project to Mercator and delegate, so implementers only need the
     * Coordinate2d methods.
     */
    fun findNearbyByLocation(coord: Coordinate, radius: Double): StopSearchResult =
        findNearby(coord.toMercator(), radius)
    fun findNearbyByName(name: String, coord: Coordinate2d): StopSearchResult
    fun findNearby(coord: Coordinate2d, radius: Double): StopSearchResult
    fun findWithinByLocation(coord: Coordinate, radius: Double): StopSearchResult =
        findWithin(coord.toMercator(), radius)
    fun findWithinByName(name: String, coord: Coordinate2d): StopSearchResult
    fun findWithin(coord: Coordinate2d, radius: Double): StopSearchResult
}
