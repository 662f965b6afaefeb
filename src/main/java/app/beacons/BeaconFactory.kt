package app.beacons

/**
 * Creates a [Beacon] from a senderId of the form `type/uuid:major:minor`,
 * where major and minor are hex numbers (0 if they can not be parsed).
 * Returns null if the senderId is empty.
 */
fun Beacon.Companion.createBeacon(
    senderId: String,
    globalId: String,
    coord: app.geo.Coordinate2d,
    level : Int,
    elevation : Int
): Beacon? {

    if (senderId.isEmpty()) {
        app.logging.LoggerFactory.getLogger("Beacon").log { "Can not create Beacon. senderId is empty! (globalId: $globalId, coord: $coord)" }
        return null
    }
    // split by /
    val s = senderId.split("/")
    val type = s[0]
    // split by :
    val s2 = s[1].split(":")
    val uuid = s2[0]
    // Hex, so "1F" gives 31.
    val major = s2[1].toIntOrNull(16) ?: 0
    val minor = s2[2].toIntOrNull(16) ?: 0

    // The uuid is stored uppercase, so lookups must pass an uppercase uuid.
    return Beacon(type, uuid.uppercase(), major, minor, globalId, level, elevation, coord)
}
