package app.common.geojson

/** A GeoJSON position: [longitude, latitude] or [longitude, latitude, altitude]. */
class Position(val coordinates: DoubleArray) {
    constructor(longitude: Double, latitude: Double, altitude: Double? = null) :
        this(if (altitude == null) doubleArrayOf(longitude, latitude) else doubleArrayOf(longitude, latitude, altitude))
}
