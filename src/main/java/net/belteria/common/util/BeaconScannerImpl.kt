/*
 * Runs a Bluetooth LE scan for beacons whose UUIDs are in a given set and passes each batch of
 * matches to the update callback. startScan launches a main-scope coroutine that first obtains
 * BLUETOOTH_SCAN on API 31 and up through RequestPermissionActivity, then starts a filtered scan
 * whose results arrive batched every scanPeriodSeconds. Each batch is parsed, checked against
 * uuids and handed to update. A denied permission or a failed scan reports an empty list instead.
 * stopScan stops the scan by passing the same callback object that started it.
 */
package net.belteria.common.util

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.device.Beacon
import app.device.Environment
import app.device.createScanFilter
import app.device.parseBeacon
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.coroutines.suspendCoroutine

class BeaconScannerImpl(
    val uuids: HashSet<String>,
    val context: Environment,
    val update: (List<Beacon>) -> Unit,
    val scanPeriodSeconds: Int
) {
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            // ignore
        }

        // Results come here in batches because the report delay is above zero. A null list counts
        // as empty, results parseBeacon rejects are dropped, and only beacons whose uuid is in
        // uuids reach update, which may receive an empty list.
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            val safeResults = results ?: emptyList()
            val beacons = safeResults.mapNotNull{ parseBeacon(it) }
                .filter { it.uuid in uuids }
            update(beacons)
        }

        override fun onScanFailed(errorCode: Int) {
            // A failure reaches update as an empty list, the same value as a batch with no
            // matches.
            update(emptyList())
        }
    }

    /**
     * Looked up once on first access, without locking, and null when the device has no Bluetooth
     * service or adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager = context.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        bluetoothManager?.adapter
    }

    private fun hasScanPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(context.context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED

    private suspend fun requestScanPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        if (hasScanPermission()) return true
        // Suspends until RequestPermissionActivity resumes the stored continuation with the user's
        // answer. The permissions travel as one comma-joined string extra, and NEW_TASK lets the
        // activity start from a non-activity context.
        return suspendCoroutine { continuation ->
            RequestPermissionActivity.setPendingContinuation(continuation)
            val intent = Intent(context.context, RequestPermissionActivity::class.java).apply {
                putExtra(
                    "Permissions", arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN
                    ).joinToString(separator = ",")
                )
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.context.startActivity(intent)
        }
    }

    private var scope = MainScope()
    private var scanning = false

    @SuppressLint("MissingPermission")
    private fun scanLeDevice(enable: Boolean) {
        val bluetoothAdapter = bluetoothAdapter ?: return
        if (enable) {
            // Runs on the main thread, so the permission wait, the scanning flag and the scan
            // start happen there in that order.
            scope.launch {
                if (!requestScanPermission()) {
                    update(emptyList())
                    return@launch
                }

                scanning = true

                val knownBeaconUUIDS = uuids.map { createScanFilter(it) }

                val scanSettings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .setReportDelay(scanPeriodSeconds * 1000L) // beacon delay in milliseconds
                    .build()

                bluetoothAdapter.bluetoothLeScanner?.startScan(
                    knownBeaconUUIDS,
                    scanSettings,
                    scanCallback
                )
            }
        } else {
            scanning = false
            bluetoothAdapter.bluetoothLeScanner?.stopScan(scanCallback)
        }
    }

    fun isBluetoothEnabled(): Boolean = bluetoothAdapter?.isEnabled ?: false


    fun startScan() {
        // A missing adapter throws here, while stopScan just returns.
        if (bluetoothAdapter == null) throw UnsupportedOperationException("No bluetooth adapter found")
        scanLeDevice(true)
    }

    fun stopScan() {
        if (bluetoothAdapter == null) return
        // Stopping also goes through the main scope, on the same thread as the start.
        scope.launch {
            scanLeDevice(false)
        }
    }
}
