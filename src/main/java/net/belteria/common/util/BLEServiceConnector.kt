/*
 * Writes one byte array to a GATT characteristic on a BLE peripheral picked by its address, and
 * reports the result through the callback. writeValue stores the target, arms a 5-second timeout,
 * adds a service-UUID scan filter and starts a scan once permissions are granted. The scan
 * callback connects to the matching device, and the GATT callback runs service discovery, then the
 * write, then the report. updateTimer marks a write in progress: tearDown clears it, while the
 * scan start, onSuccess and the timeout act only while it is set. Callbacks to the caller are
 * posted to the main scope.
 */
package net.belteria.common.util

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context.BLUETOOTH_SERVICE
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import platform.DeviceStatus
import app.device.Environment
import app.logging.LoggerFactory
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.coroutines.suspendCoroutine
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class BLEServiceConnector(
    private val context: Environment,
    private val callback: (DeviceStatus, BLEServiceConnector) -> Unit
) {

    /**
     * Compared against the scanned device's address, not against a UUID.
     */
    private var deviceUuid: String? = null
    private var serviceUuid: UUID? = null
    private var characteristicUuid: UUID? = null
    private var scanning: Boolean = false
    private var device: BluetoothDevice? = null
    private var gatt: BluetoothGatt? = null
    private var value: ByteArray? = null
    /**
     * Non-null from writeValue until tearDown, so it doubles as the "write in progress" flag.
     */
    private var updateTimer: Timer? = null

    private var scanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
        .build()

    /**
     * Each writeValue call appends one service-UUID filter, and the whole list goes to startScan.
     */
    private var scanFilters: MutableList<ScanFilter> = mutableListOf()

    private val logger = LoggerFactory.create("BLEServiceConnector")

    /**
     * Reset to false by writeValue; set to true on the first matching result so later results that
     * arrive before stopScan takes effect are ignored.
     */
    private var deviceFound: Boolean? = false

    private val scope = MainScope()

    // Bluetooth adapter, obtained on first use
    private val adapterLazy: Lazy<BluetoothAdapter> = lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager = context.context.getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    private val scanCallback = object: ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {

            logger.info { "onScanResult() callbackType: $callbackType, result: $result" }

            // Only the first result whose address equals deviceUuid is acted on; the scan is
            // stopped before connecting.
            if (result != null && result.device.address == deviceUuid && deviceFound == false) {
                scanLeDevice(false)
                deviceFound = true
                device = result.device
                // autoConnect is true, so the connection completes when the device becomes
                // available; the 5 s timer still bounds the wait.
                gatt = result.device.connectGatt(context.context, true, gattCallback)
            }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            logger.info { "onConnectionStateChange() gatt: $gatt, status: $status, newState: $newState" }

            if (gatt == null) {
                onFail(DeviceStatus.ERR_DEVICE_NOT_FOUND) { "gatt is null" }
                return
            }

            // States other than STATE_CONNECTED, including a disconnect, are ignored here, so such
            // cases end through the timeout.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                val success = gatt.discoverServices()

                if(!success) {
                    onFail(DeviceStatus.ERR_SERVICE_NOT_FOUND) { "Could not start `discoverServices()`" }
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            logger.info { "onServicesDiscovered: status = $status" }

            // Null if either the service or the characteristic is absent; both cases report
            // ERR_SERVICE_NOT_FOUND.
            val characteristic = gatt?.getService(serviceUuid)?.getCharacteristic(characteristicUuid)

            if (gatt == null || characteristic == null) {
                onFail(DeviceStatus.ERR_SERVICE_NOT_FOUND) { "Did not find characteristic: $characteristicUuid on service $serviceUuid" }
            } else {
                logger.info { "writing to characteristic..." }

                // writeCharacteristic sends the value stored on the characteristic object, so it
                // must be set first.
                characteristic.value = value

                val success = gatt.writeCharacteristic(characteristic)

                gatt.setCharacteristicNotification(characteristic, false)

                if (!success) {
                    onFail(DeviceStatus.ERR_SERVICE_NOT_FOUND) { "Initializing writeCharacteristic failed" }
                }
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, chracteristic: BluetoothGattCharacteristic, status: Int) {
            logger.info { "onCharacteristicWrite(): status = $status" }

            // Any status other than GATT_SUCCESS is a failure; only success reaches onSuccess.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onFail(DeviceStatus.ERR_WRITE_FAILED) { "Could not write value to peripheral. StatusCode: $status" }
                return
            }

            onSuccess()
        }
    }

    private fun onSuccess() {
        logger.info { "onSuccess()" }

        // If updateTimer is already null, a timeout or failure has torn down and reported, so no
        // second OK is sent.
        scope.launch {
            if (updateTimer == null) return@launch
            tearDown()
            callback(DeviceStatus.OK, this@BLEServiceConnector)
        }
    }

    private suspend fun requestConnectPermission() : Boolean {
        // BLUETOOTH_CONNECT is only necessary for Android 12+
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true
        }

        return requestPermission(BLUETOOTH_CONNECT)
    }

    private suspend fun requestPermission(permission: String): Boolean {
        if(hasPermission(permission)) {
            return true
        }

        // Stays suspended until the continuation handed to RequestPermissionActivity is resumed;
        // that Boolean becomes the result. FLAG_ACTIVITY_NEW_TASK is needed because the context is
        // not an activity.
        return suspendCoroutine { continuation ->
            RequestPermissionActivity.setPendingContinuation(continuation)

            val intent = Intent(context.context, RequestPermissionActivity::class.java)
            intent.putExtra("Permissions", permission)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.context.startActivity(intent)
        }
    }

    private suspend fun requestScanPermission() : Boolean {
        // BLUETOOTH_SCAN is only necessary for Android 12+
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true
        }

        return requestPermission(BLUETOOTH_SCAN)
    }

    @SuppressLint("MissingPermission")
    private fun scanLeDevice(enable: Boolean) {
        logger.info { "scanLeDevice() enable = $enable" }

        if (enable) {
            // If either permission is refused the scan never starts, and the timeout later reports
            // ERR_DEVICE_NOT_FOUND.
            scope.launch {
                if(!requestScanPermission()) {
                    return@launch
                }

                if(!requestConnectPermission()) {
                    return@launch
                }

                // The timeout may have fired while a permission dialog was open; in that case the
                // scan is skipped.
                if (updateTimer == null) {
                    return@launch
                }

                scanning = true
                fetchAdapter().bluetoothLeScanner?.startScan(scanFilters, scanSettings, scanCallback)
            }
        } else {
            scanning = false
            fetchAdapter().bluetoothLeScanner?.stopScan(scanCallback)
        }
    }

    @SuppressLint("MissingPermission")
    private fun tearDown() {
        logger.info { "tearDown()" }
        // Cleared first so a pending timeout task or onSuccess sees no active write.
        updateTimer?.cancel()
        updateTimer = null

        scanLeDevice(false)

        gatt?.disconnect()
        gatt?.close()
        gatt = null
    }

    private fun fetchAdapter(): BluetoothAdapter {
        return adapterLazy.value
    }

    private fun hasPermission(permission: String): Boolean {
        // Below API 31 (S) these runtime permissions do not exist and count as granted.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true
        }

        return ContextCompat.checkSelfPermission(context.context, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun writeValue(deviceUUID: String, serviceUUID: String, characteristicUUID: String, value: ByteArray) {
        logger.info { "writeValue(deviceUUID: $deviceUUID, serviceUUID: $serviceUUID, characteristicUUID: $characteristicUUID, value: $value)" }

        // Replacing the timer also makes the old task's identity check fail, so an earlier write
        // cannot time out the new one.
        updateTimer?.cancel()
        updateTimer = Timer("UpdatingBeacons", false).apply {
            // The task cancels itself on its first run, so despite the fixed rate it fires once,
            // 5000 ms after writeValue.
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    cancel()

                    scope.launch {
                        // Compared with the timer that scheduled this task; a later writeValue or
                        // a tearDown makes the check fail and the timeout is dropped.
                        if (updateTimer !== this@apply) return@launch
                        onFail(DeviceStatus.ERR_DEVICE_NOT_FOUND) { "Ran into timeout." }
                    }
                }
            }, 5000, 5000)
        }

        deviceUuid = deviceUUID
        deviceFound = false
        // UUID.fromString throws IllegalArgumentException on a malformed string.
        serviceUuid = UUID.fromString(serviceUUID)
        characteristicUuid = UUID.fromString(characteristicUUID)
        this.value = value

        scanFilters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(UUID.fromString(serviceUUID)))
                .build())

        scanLeDevice(true)
    }

    /**
     * Tears down at once, then posts the status to the main scope. Unlike onSuccess it does not
     * check updateTimer first.
     */
    private fun onFail(status: DeviceStatus, log: () -> Any) {
        logger.info { "onFail()" }
        logger.error(log)

        tearDown()

        scope.launch {
            callback(status, this@BLEServiceConnector)
        }
    }
}
