package app.beacon

import app.device.Beacon
import app.device.BeaconRanger
import app.device.Environment
import app.logging.LoggerFactory
import app.tracking.Event
import gis.provider.source.DataProvider
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class BeaconScanner(private val context: Environment, gisProvider: DataProvider) {

    private val logger = LoggerFactory.getLogger("BeaconScanner")

    private val gisService = gisProvider.beacons

    /**
     * The coroutine is resumed exactly once, either by the first ranging report or by the empty
     * result below.
     */
    suspend fun scan(timeout: Int): List<Event.BeaconInfo> = suspendCoroutine { continuation ->
        logger.info { "Scanning for uuids: ${gisService.uuids}" }

        val uuids = gisService.uuids.toHashSet()
        val listener = object : BeaconRanger.RangingListener {

            // only the first ranging report resumes the coroutine
            private var handled = false
            override fun onRanged(scanner: BeaconRanger, beacons: List<Beacon>) {
                // Ranging stops on every report, including ones after the first.
                scanner.stop()

                if (handled) {
                    return
                }
                handled = true

                logger.info { "Beacons: $beacons" }
                continuation.resume(toScanResults(beacons))
            }
        }

        val ranger = BeaconRanger(uuids, listener, context, timeout)
        val ranging = ranger.isRanging()
        // When isRanging reports false, ranging is never started and an empty list is returned.
        if (ranging) {
            ranger.start()
        } else {
            if (!ranging) {
                continuation.resume(emptyList())
            }
        }
    }

    private fun toScanResults(beacons: List<Beacon>): List<Event.BeaconInfo> {
        // Beacons come out nearest first. Beacons unknown to the GIS lookup are dropped.
        return beacons.sortedBy { it.distance }.mapNotNull { beacon ->
            gisService.findBeacon(beacon.uuid, beacon.major, beacon.minor)
                ?.let { Event.BeaconInfo.fromGisBeacon(it, beacon.distance) }
        }
    }
}
