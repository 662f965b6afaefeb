package app.beacons

import gis.provider.source.DataSource
import gis.provider.source.DataVersion

/**
 * Repository in charge to access the beacon data
 */
class BeaconRepository(
    dataVersion: DataVersion,
    source: DataSource,
) : BeaconIndex {

    /**
     * Parsed once, on first access; an empty source yields no beacons.
     */
    override val beacons: List<Beacon> by lazy {
        val bytes = source.readBytes()
        if (bytes.isEmpty()) emptyList() else BeaconParser().parse(bytes)
    }

    override fun findBeacon(uuid: String, major: Int, minor: Int): Beacon? {
        // binary search because it is already sorted
        val index = beacons.binarySearch {
            var result = it.uuid.compareTo(uuid)
            if (result == 0) result = it.major - major
            if (result == 0) it.minor - minor else result
        }
        // A negative index means no beacon matches.
        return if (index >= 0) beacons[index] else null
    }

    /** List of all uuids that are in the beacons list */
    override val uuids: List<String> by lazy {
        beacons.map { it.uuid }.distinct()
    }

}
