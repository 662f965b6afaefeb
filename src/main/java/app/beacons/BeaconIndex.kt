package app.beacons

/** The GIS beacons, sorted, with a lookup by uuid, major and minor. */
interface BeaconIndex {
    val beacons: List<Beacon>
    val uuids: List<String>
    fun findBeacon(uuid: String, major: Int, minor: Int): Beacon?
}
