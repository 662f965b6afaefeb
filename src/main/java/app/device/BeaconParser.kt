/*
 * Decodes beacon advertisements from scan results and builds scan filters that match them by UUID.
 * Both use the same 23-byte manufacturer-data layout, and uuidToBytes reverses the hex formatting
 * done in parseBeacon.
 */
package app.device

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import kotlin.math.ln

// Manufacturer data of company id 76: UUID in bytes 2..17, major in 18..19, minor in 20..21
fun parseBeacon(result: ScanResult): Beacon? {
    val scanRecord = result.scanRecord ?: return null
    val data = scanRecord.getManufacturerSpecificData(76)
    if (data != null && data.size >= 23) {
        val builder = StringBuilder(36)
        for (i in 0 until 16) {
            val value = data[i + 2].toInt() and 0xff
            builder.append("0123456789ABCDEF"[value shr 4])
            builder.append("0123456789ABCDEF"[value and 0xf])
            // Dashes after bytes 3, 5, 7 and 9 give the 8-4-4-4-12 grouping, 36 characters in all.
            if (i == 3 || i == 5 || i == 7 || i == 9) {
                builder.append("-")
            }
        }
        val uuid = builder.toString()
        // The value is big-endian, so bytes 0x01 and 0x02 give 258.
        val major = (data[18].toInt() and 0xff) * 256 + (data[19].toInt() and 0xff)
        val minor = (data[20].toInt() and 0xff) * 256 + (data[21].toInt() and 0xff)
        val signalLoss = result.txPower - result.rssi
        // Loss is clamped to at least 1, so ln is never negative. txPower -59 with rssi -79 gives
        // loss 20 and distance about 3.0, while a loss of 1 or less yields 1.0.
        val log = ln((if (signalLoss < 1) 1 else signalLoss).toDouble())
        val distance = if (log <= 0.0) 1.0 else log
        return Beacon(uuid, major, minor, distance, result.rssi)
    }
    return null
}

fun createScanFilter(uuid: String): ScanFilter {
    val data = ByteArray(23)
    System.arraycopy(uuidToBytes(uuid), 0, data, 2, 16)
    // Only the UUID bytes are matched
    val mask = byteArrayOf(0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0)
    return ScanFilter.Builder()
        .setManufacturerData(76, data, mask)
        .build()
}

private fun uuidToBytes(uuid: String): ByteArray {
    val hex = uuid.uppercase().replace("-", "")
    val bytes = ByteArray(hex.length / 2)
    for (i in hex.indices step 2) {
        // Each hex pair becomes one byte, so a dashed 36-character UUID yields the 16 bytes copied
        // above.
        bytes[i / 2] = ((Character.digit(hex[i], 16) shl 4) + Character.digit(hex[i + 1], 16)).toByte()
    }
    return bytes
}
