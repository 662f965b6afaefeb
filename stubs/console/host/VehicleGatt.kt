// Stand-in for a vehicle's GATT side (the Bluetooth unit in a bus or tram that takes the traveller's
// requests), on Robolectric's GATT shadow: a connection to the vehicle's device connects, discovering
// services finds each service that the vehicle advertises with a writable characteristic of the same UUID
// (where the app's Connectible writes its service code), and a write succeeds. Each write is reported as
// `gatt write DEVICE SERVICE CHARACTERISTIC HEX`. The vehicle's answers reach the app on the main looper,
// after the call that asked for them, and none after the app closed its client, as on the phone.
package host

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID

class VehicleGatt(private val services: List<UUID>, private val report: (String) -> Unit) :
    ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    override fun onNewGattConnection(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        services.forEach { uuid ->
            shadow.addDiscoverableService(BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE))
            })
        }
        // The shadow calls the app's callback at once, inside the app's own call: the vehicle answers through
        // this one instead, which hands each answer on afterwards.
        val app = shadow.gattCallback
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                main(gatt) { app.onConnectionStateChange(gatt, status, newState) }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = main(gatt) { app.onServicesDiscovered(gatt, status) }

            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val bytes = characteristic.value.joinToString("") { "%02X".format(it) }
                report("gatt write ${gatt.device.address} ${characteristic.service.uuid} ${characteristic.uuid} $bytes")
                main(gatt) { app.onCharacteristicWrite(gatt, characteristic, status) }
            }
        }
        main(gatt) { shadow.notifyConnection(gatt.device.address) }
    }

    /** Runs [task] on the main looper, unless the app has closed [gatt] by then: a closed client hears nothing. */
    private fun main(gatt: BluetoothGatt, task: () -> Unit) {
        Handler(Looper.getMainLooper()).post { if (!shadowOf(gatt).isClosed) task() }
    }
}
