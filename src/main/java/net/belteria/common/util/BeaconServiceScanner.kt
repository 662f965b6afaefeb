/*
 * Runs a Bluetooth LE scan filtered by the given service UUID strings and reports the beacons it
 * sees in batches at a fixed interval. start() launches the scan on the main coroutine scope,
 * asking for the scan permission through RequestPermissionActivity when needed, and starts a
 * timer. Scan callbacks add BeaconService entries to a shared set under a mutex. Each timer tick
 * snapshots that set, clears it and hands the snapshot to update. The scanning flag gates both the
 * ticks and repeated start calls, and stop() cancels the timer, stops the scan and clears the set.
 */
package net.belteria.common.util

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import app.device.Environment
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.fixedRateTimer
import kotlin.coroutines.suspendCoroutine

class BeaconServiceScanner(
    udids:List<String>,
    val context: Environment,
    private val updateIntervalSeconds: Int,
    val update: (Set<BeaconService>)->Unit) {
    private var scanning = false

    private var scanTimer: Timer? = null

    private val scanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
        .build()

    /**
     * Each string must be a UUID in standard form, because UUID.fromString throws
     * IllegalArgumentException during construction otherwise.
     */
    private val scanFilters = udids.map {
        ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID.fromString(it))).build()
    }

    /**
     * Filled by the scan callbacks and drained by the timer ticks, both while holding mutex.
     */
    private val foundDevices = HashSet<BeaconService>()

    private val scope = MainScope()
    private val mutex = Mutex()

    /**
     * Null when the system has no Bluetooth service or adapter; isBluetoothEnabled and
     * scanLeDevice treat null as Bluetooth being unavailable.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager =
            context.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        bluetoothManager?.adapter
    }

    /**
     * Before Android 12 (S), BLUETOOTH_SCAN is not a runtime permission, so it counts as granted.
     */
    private fun hasScanPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(
            context.context,
            Manifest.permission.BLUETOOTH_SCAN
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Suspends until RequestPermissionActivity resumes the stored continuation with the user's
     * answer, so scanLeDevice does not start the scan until the user has replied.
     */
    private suspend fun requestScanPermission(): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            true
        else if (hasScanPermission())
            true
        else
            suspendCoroutine { cont ->
                RequestPermissionActivity.setPendingContinuation(cont)
                Intent(context.context, RequestPermissionActivity::class.java).apply {
                    putExtra("Permissions", Manifest.permission.BLUETOOTH_SCAN)
                    // Required because the activity is started from a plain context rather than
                    // from an activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.context.startActivity(this)
                }
            }

    /**
     * With true, the scan starts asynchronously on scope once permission is known; with false, it
     * stops at once. With no adapter, it returns without doing anything.
     */
    private fun scanLeDevice(enable:Boolean){
        val adapter = bluetoothAdapter ?: return

        if (enable) {
            scope.launch {
                val hasPermission = requestScanPermission()
                if(hasPermission) {
                    // Timer ticks deliver results only while this is true; a tick that finds it
                    // false delivers nothing.
                    scanning = true
                    adapter.bluetoothLeScanner?.startScan(scanFilters,scanSettings,leScanCallback)
                }
                else{
                    // On denial, the timer that start() created is cancelled and update receives
                    // one empty set; scanning stays false, so a later start() can ask again.
                    scanTimer?.cancel()
                    update(emptySet())
                }
            }
        }
        else{
            scanning = false
            adapter.bluetoothLeScanner?.stopScan(leScanCallback)
        }
    }


    /**
     * Uses only the first manufacturer entry and returns null when the record has no manufacturer
     * data map at all.
     */
    private fun parseScanRecord(companion: BeaconService.AdvertisementData.Companion, result: ScanResult): BeaconService.AdvertisementData? {
        if(result.scanRecord?.manufacturerSpecificData==null)return null

        val uuids = result.scanRecord?.serviceUuids
        // An empty sparse array gives a null key, which leaves byteArray null.
        val key = result.scanRecord?.manufacturerSpecificData?.takeIf { it.size() > 0 }?.keyAt(0)
        val manufacturerId = key?.let { result.scanRecord?.manufacturerSpecificData?.get(it) }

        // manufacturer id (low byte first) followed by its payload
        val manufacturerData = if(manufacturerId==null) null else {
            // Example: key 0x1234 with payload [0xAA, 0xBB] yields [0x34, 0x12, 0xAA, 0xBB].
            val dataBytes = ByteArray(manufacturerId.size+2)
            for (i in dataBytes.indices) {
                dataBytes[i] =  when(i){
                    0->(key!! and 0xFF).toByte()
                    1->((key!! shr 8) and 0xFF).toByte()
                    else -> manufacturerId[i-2]
                }
            }
            dataBytes
        }

        // Service UUIDs are kept in string form; a record without them gives an empty list.
        val s = uuids?.map { "$it" } ?: emptyList()
        return BeaconService.AdvertisementData(
            byteArray = manufacturerData,
            serviceUDIDS = s
        )
    }



    /**
     * The device's Bluetooth address becomes the uuid, a missing name becomes an empty string, and
     * rssi is copied in after construction.
     */
    fun BeaconService.Companion.toBeacon(result:ScanResult) : BeaconService{
        val beacon = BeaconService(
            uuid = result.device.address,
            name = result.scanRecord?.deviceName ?: "",
            advertisementData = parseScanRecord(
            BeaconService.AdvertisementData,
            result)
        )

        beacon.rssi = result.rssi
        return beacon
    }

    private val leScanCallback = object: ScanCallback() {
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            results ?: return
            // runBlocking holds the callback until the mutex is free, so an add never interleaves
            // with a tick's snapshot-and-clear.
            runBlocking {
                mutex.withLock {
                    foundDevices.addAll(results.map { BeaconService.toBeacon(it)})
                }
            }
        }
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            result ?: return
            runBlocking {
                mutex.withLock {
                    foundDevices.add(BeaconService.toBeacon(result))
                }
            }
        }
    }




    fun isBluetoothEnabled():Boolean{
        val adapter = bluetoothAdapter
        return adapter!=null && adapter.isEnabled
    }

    fun start(){
        if(!isBluetoothEnabled())return
        // Blocks a second scan while one is flagged as running.
        if(scanning)return
        scanTimer?.cancel()
        scanLeDevice(true)
        // Delivery starts after one full interval; for example, 5 seconds gives the first update
        // at 5000 ms and then every 5000 ms. An interval of 0 or less makes the timer throw
        // IllegalArgumentException.
        scanTimer = fixedRateTimer(
            name = "Updating BLEServices",
            daemon = false,
            initialDelay = updateIntervalSeconds*1000L, // ms*sec
            period = updateIntervalSeconds*1000L, // ms*sec
        ) {
            if(scanning) {
                // The work moves to the main scope, so update runs on the main dispatcher; toSet
                // copies the set before clear, so the listener keeps its own set.
                scope.launch {
                    mutex.withLock {
                        val currentValue = foundDevices.toSet()
                        foundDevices.clear()
                        update(currentValue)
                    }
                }
            }
        }
    }

    /**
     * The timer is cancelled here, even when Bluetooth is already off.
     */
    fun stop(){
        scanTimer?.cancel()
        scanning = false
        // When Bluetooth is off, stop returns here and foundDevices keeps its entries.
        if(!isBluetoothEnabled())return
        scanLeDevice(false)
        foundDevices.clear()
    }
}
