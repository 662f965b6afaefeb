/*
 * Decodes a count-prefixed binary list of beacon records into Beacon objects and skips records
 * whose senderId is empty. It returns them sorted by uuid, major and minor, so callers can binary
 * search them.
 */
package app.beacons

import gis.provider.source.ByteReader

/**
 * Parses the raw beacon data
 */
class BeaconParser {
    fun parse(bytes: ByteArray): List<Beacon> {
        val b = ByteReader(bytes)
        val count = b.readInt()
        val result: MutableList<Beacon> = ArrayList(count)
        for (i in 0 until count) {
            val senderId: String = b.readLengthPrefixedString()
            val globalId: String = b.readLengthPrefixedString()
            val level = b.readShort().toInt()
            val elevation = b.readShort().toInt()
            // Coordinates are stored multiplied by 100
            val x: Double = b.readInt() / 100.0
            // Dividing by 100.0 keeps the fraction, so a stored 12345 becomes 123.45.
            val y: Double = b.readInt() / 100.0
            Beacon.createBeacon(senderId, globalId, app.geo.Coordinate2d(x, y), level, elevation)?.let { result.add(it) }
        }
        result.sort()
        return result
    }
}
