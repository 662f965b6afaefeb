/*
 * Adapts a BeaconServiceScanner to a MonitorListener, forwarding each device set it reports and
 * delegating start and stop straight to it.
 */
package app.device

import net.belteria.common.util.BeaconService
import net.belteria.common.util.BeaconServiceScanner

class BeaconMonitor(
    uuids: List<String>,
    context: Environment,
    private val listener: MonitorListener,
    updateIntervalSeconds: Int
) {
    private val monitor = BeaconServiceScanner(
        uuids,
        context,
        updateIntervalSeconds,
        { devices: Set<BeaconService> ->
            listener.onDevicesUpdated(devices)
        }
    )
    
    fun start() = monitor.start()
    fun stop() = monitor.stop()
    
    /**
     * Receives every device set the scanner reports.
     */
    interface MonitorListener {
        fun onDevicesUpdated(devices: Set<BeaconService>)
    }
}
