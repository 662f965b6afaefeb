/*
 * Wraps a BeaconScannerImpl and passes this ranger and each reported beacon list to the
 * RangingListener. start and stop delegate to the scanner.
 */
package app.device

import net.belteria.common.util.BeaconScannerImpl

class BeaconRanger(
    uuids: HashSet<String>,
    private val listener: RangingListener,
    context: Environment,
    scanPeriodSeconds: Int
) {
    private val scanner = BeaconScannerImpl(
        uuids,
        context,
        { beacons: List<Beacon> ->
            listener.onRanged(this@BeaconRanger, beacons)
        },
        scanPeriodSeconds
    )
    
    /**
     * Reflects the scanner's Bluetooth state, not whether start has been called.
     */
    fun isRanging(): Boolean = scanner.isBluetoothEnabled()
    
    fun start() = scanner.startScan()
    fun stop() = scanner.stopScan()
    
    interface RangingListener {
        fun onRanged(ranger: BeaconRanger, beacons: List<Beacon>)
    }
}
