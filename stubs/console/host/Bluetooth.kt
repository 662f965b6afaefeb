// Stand-in for the phone's Bluetooth, which these machines lack, on Robolectric's shadows of the adapter
// and the LE scanner: the adapter is on (the Bluetooth permissions are granted with the app's others).
// An advertisement reaches each LE scan that the app has started and whose filters match it, as the
// phone's Bluetooth stack hands it on: a scan without a report delay gets it at once; a scan with one
// queues it and gets its queue as a batch each time its delay has passed, an empty batch when nothing
// came (the app's ranging takes each batch as the end of a scan period); DartSide's idling drives that.
// `beacon UUID MAJOR MINOR RSSI` sends an iBeacon's advertisement; `vehicle ADDRESS HEX` sends a vehicle's
// advertising data (its AD structures, in hex) from that device address, and the vehicle answers
// connections with its GATT side (VehicleGatt.kt). What they report goes to [report].
package host

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.util.UUID

class Bluetooth(private val idle: (Long) -> Unit) {
    private val adapter: BluetoothAdapter =
        RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter

    /** Takes each line that the stand-in reports: how many scans an advertisement reached, GATT writes. */
    var report: (String) -> Unit = {}

    init {
        shadowOf(adapter).setEnabled(true)
    }

    /** The console's `beacon UUID MAJOR MINOR RSSI` line, in words. */
    fun beacon(words: List<String>) {
        val uuid = runCatching { UUID.fromString(words.getOrNull(1)) }.getOrNull()
        val numbers = words.drop(2).mapNotNull { it.toIntOrNull() }
        if (uuid == null || words.size != 5 || numbers.size != 3) return report("usage: beacon UUID MAJOR MINOR RSSI")
        beacon(uuid, numbers[0], numbers[1], numbers[2])
    }

    /** The console's `vehicle ADDRESS HEX` line, in words (the hex may be split by spaces). */
    fun vehicle(words: List<String>) {
        val hex = words.drop(2).joinToString("")
        if (!BluetoothAdapter.checkBluetoothAddress(words.getOrNull(1)) || !hex.matches(Regex("([0-9A-Fa-f]{2})+"))) {
            return report("usage: vehicle ADDRESS HEX (an address like 00:1F:1F:00:00:2A, in capitals)")
        }
        vehicle(words[1], hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
    }

    /**
     * An iBeacon's advertisement, received with [rssi] dBm: flags, then the manufacturer data of Apple's
     * company id 76: 0x02 0x15, the uuid, major, minor and the power measured at 1 m (-59 dBm, as iBeacons
     * are commonly calibrated). iBeacons send from a random address, which the app doesn't read.
     */
    fun beacon(uuid: UUID, major: Int, minor: Int, rssi: Int) {
        val data = ByteBuffer.allocate(30).put(byteArrayOf(2, 0x01, 0x06, 26, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15))
            .putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits)
            .putShort(major.toShort()).putShort(minor.toShort()).put((-59).toByte())
        advertise(adapter.getRemoteDevice("C0:00:00:00:00:01"), data.array(), rssi)
    }

    /**
     * A vehicle's advertising data from [address], received at -60 dBm. Connecting to the device reaches
     * the vehicle's GATT side, which offers the services that the advertisement names.
     */
    fun vehicle(address: String, advertisement: ByteArray) {
        val device = adapter.getRemoteDevice(address)
        val record = ScanRecord.parseFromBytes(advertisement)
        shadowOf(device).setGattConnectionInterceptor(VehicleGatt(record.serviceUuids.orEmpty().map { it.uuid }) { report(it) })
        advertise(device, advertisement, -60)
    }

    /** Hands the advertisement to the matching scans, then lets the app take it in. */
    private fun advertise(device: BluetoothDevice, advertisement: ByteArray, rssi: Int) {
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos())
        val scans = shadowOf(adapter.bluetoothLeScanner).activeScans
            .filter { scan -> scan.scanFilters().let { it.isNullOrEmpty() || it.any { f -> f.matches(result) } } }
        report("advertised to ${scans.size} scan(s)")
        scans.forEach {
            if (it.scanSettings()!!.reportDelayMillis > 0) batch(it.scanCallback()!!).results += result
            else it.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
        idle(100)
    }

    private class Batch(val start: Long, val results: MutableList<ScanResult> = mutableListOf())

    /** The queue of each running scan with a report delay, since its delay last began. */
    private val batches = HashMap<ScanCallback, Batch>()

    private fun batch(callback: ScanCallback) = batches.getOrPut(callback) { Batch(SystemClock.uptimeMillis()) }

    /** Gives each scan with a report delay its queue once the delay has passed (on the app's clock). */
    fun reportBatches() {
        val now = SystemClock.uptimeMillis()
        val scans = shadowOf(adapter.bluetoothLeScanner).activeScans.filter { it.scanSettings()!!.reportDelayMillis > 0 }
        batches.keys.retainAll(scans.map { it.scanCallback() }.toSet())
        scans.forEach { scan ->
            val callback = scan.scanCallback()!!
            val batch = batch(callback)
            if (now - batch.start >= scan.scanSettings()!!.reportDelayMillis) {
                batches[callback] = Batch(now)
                callback.onBatchScanResults(batch.results)
            }
        }
    }
}
