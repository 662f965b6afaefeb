package app.common.geojson

/** A GeoJSON bbox: [west, south, east, north], with the altitudes after south and north in 3D. */
class BoundingBox(val coordinates: DoubleArray) {
    constructor(west: Double, south: Double, east: Double, north: Double) :
        this(doubleArrayOf(west, south, east, north))

    constructor(west: Double, south: Double, minAltitude: Double, east: Double, north: Double, maxAltitude: Double) :
        this(doubleArrayOf(west, south, minAltitude, east, north, maxAltitude))
}
