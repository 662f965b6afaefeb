/*
 * Robolectric tests that build raw BLE scan results carrying an iBeacon manufacturer record. They
 * check that parseBeacon reads uuid, major and minor from the record and rejects a truncated one.
 * They also check that BeaconProvider, whose data comes from DataSourceFactory, turns ranged
 * beacons into events. A known and an unknown beacon are ranged together, then the unknown one
 * alone.
 */
package app.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import app.beacon.BeaconProvider
import app.location.LinkProvider
import app.tracking.Event
import gis.provider.source.DataSourceFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BeaconAdvertisementTest {
    private val env = Environment(RuntimeEnvironment.getApplication())

    /** An iBeacon advertisement: Apple's company id 76, then 0x02 0x15, uuid, major, minor, tx power. */
    private fun advertisement(uuid: String, major: Int, minor: Int, length: Int = 23): ScanResult {
        // The uuid's 32 hex digits become 16 bytes, two digits per byte.
        val hex = uuid.replace("-", "")
        val data = ByteArray(length)
        // The uuid fills bytes 2 to 17, major bytes 18 to 19 and minor bytes 20 to 21, each high
        // byte first.
        data[0] = 0x02; data[1] = 0x15
        for (i in 0 until 16) data[2 + i] = hex.substring(2 * i, 2 * i + 2).toInt(16).toByte()
        // A length under 22 leaves out major and minor, which gives a truncated record.
        if (length >= 22) {
            data[18] = (major shr 8).toByte(); data[19] = major.toByte()
            data[20] = (minor shr 8).toByte(); data[21] = minor.toByte()
        }
        // Header of the AD structure: a length byte of the data length plus 3 (the type byte and
        // the two-byte company id), type 0xFF for manufacturer data, then the company id low byte
        // first. For length 23 the length byte is 26.
        val record = byteArrayOf((length + 3).toByte(), 0xFF.toByte(), 0x4C, 0x00) + data
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        return ScanResult(device, ScanRecord.parseFromBytes(record), -70, 0L)
    }

    @Test
    fun advertisementIsParsedIntoBeacon() {
        val beacon = parseBeacon(advertisement("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 0x0102))!!
        // The uuid comes back upper-case, and minor 0x0102 reads as 1*256+2 = 258.
        assertEquals(Triple("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 258), Triple(beacon.uuid, beacon.major, beacon.minor))
        // 20 bytes end before major and minor, so parsing yields null.
        assertNull(parseBeacon(advertisement("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 2, length = 20)))
    }

    @Test
    fun rangedBeaconsLocateTheUserAtTheirStopArea() {
        val provider = BeaconProvider(env, DataSourceFactory().createProvider(env.context))
        val events = mutableListOf<Event>()
        provider.addListener(object : LinkProvider.Listener {
            override fun onEvent(provider: LinkProvider, event: Event) { events += event }
        })
        val ranger = BeaconRanger(hashSetOf(), provider, env, 5)
        val known = parseBeacon(advertisement("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 2))!!
        val unknown = parseBeacon(advertisement("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 9, 9))!!

        // Ranging one unknown and one known beacon emits a BeaconUpdate followed by a
        // LocationUpdate, and only the known beacon appears in the beacon info.
        provider.onRanged(ranger, listOf(unknown, known))
        assertEquals(listOf(Event.Action.BeaconUpdate, Event.Action.LocationUpdate), events.map { it.action })
        assertEquals(listOf("de:09162:6:2:2"), events[1].beaconInfo!!.map { it.globalId })
        val location = events[1].location!!
        // The location comes from the beacon and sits at its stop area's coordinate, within 1e-4
        // degrees.
        assertEquals("beacon", location.source)
        assertEquals(48.1408, location.wgs84!!.lat, 1e-4)
        assertEquals(11.5595, location.wgs84!!.lon, 1e-4)

        // When only unknown beacons remain, the provider reports LocationUnknown and drops its
        // last location.
        provider.onRanged(ranger, listOf(unknown))
        assertEquals(Event.Action.LocationUnknown, events.last().action)
        assertNull(provider.lastLocation())
    }
}
