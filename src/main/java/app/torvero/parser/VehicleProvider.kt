/*
 * Scans Bluetooth advertisements for one service UUID, decodes each payload into a Line, and
 * publishes vehicle events. BeaconMonitor calls onDevicesUpdated with this object as listener once
 * start has run. Each update sorts services by signal strength, turns parsed lines into
 * VehicleInfo objects and compares them with the previously stored list and the current vehicle.
 * It keeps two pieces of state between calls, the last vehicle list and the current vehicle, which
 * decide whether update, lost or found events are sent.
 */
package app.torvero.parser

import app.device.BeaconMonitor
import app.device.Environment
import app.files.FileProvider
import app.location.LinkProvider
import app.tracking.Connectible
import app.tracking.Event
import app.tracking.fromServices
import app.util.toHex
import net.belteria.common.util.BeaconService

class VehicleProvider(private val context: Environment, fileProvider: FileProvider, interval: Int = 10): LinkProvider(listOf()), BeaconMonitor.MonitorListener {
    override val name: String
        get() = "Provider.Torvero"

    private val parser = MessageParser(fileProvider)
    /**
     * The scanner reports to this provider through onDevicesUpdated, and interval is passed
     * through unchanged.
     */
    private val scanner = BeaconMonitor(listOf("00001F1F-0000-1000-8000-00805F9B34FB"), context, this, interval)
    /**
     * The vehicle that was last announced as found, or null when none is tracked.
     */
    private var currentVehicle: Event.VehicleInfo? = null
    /**
     * The list from the previous update, used to detect changes and to carry timestamps forward.
     */
    private var vehicles: List<Event.VehicleInfo>? = null

    override fun onDevicesUpdated(services: Set<BeaconService>) {
        logger.i { "Found Bluetooth-Services: $services" }
        val vehicles = services
            .filter { it.advertisementData?.byteArray != null }
            .sortedWith { s1, s2 ->  compareValues(s2.rssi, s1.rssi) }
            .associateWith {
                val bytes = it.advertisementData!!.byteArray!!
                parser.parse(bytes)
            }
            .map { (k, v) ->
                v?.let {
                    Event.VehicleInfo(v.name, v.direction, v.efaId).apply {
                        nextStop = v.nextStop
                        bytes = v.bytes?.toHex()
                        connectible = Connectible.fromServices(v.services, k, context)
                        // Copies the timestamp from the matching entry of the previous list, so a
                        // vehicle that is still visible keeps its earlier timestamp.
                        this@VehicleProvider.vehicles?.find { v -> v == this }?.timestamp?.let { timestamp = it }
                    }
                }
            }.filterNotNull()

        val currentVehicle = this.currentVehicle

        logger.i { "Found vehicles: $vehicles" }
        logger.i { "Current vehicleInfo is $currentVehicle" }

        // An update event is sent only when the list differs from the last one sent, and then the
        // new list is stored.
        if (vehicles != this.vehicles) {
            Event(action = Event.Action.VehicleUpdate, vehicleInfo = vehicles).also(this::send)
            this.vehicles = vehicles
        }

        if (currentVehicle != null) {
            logger.i { "Checking for current vehicleInfo." }

            // When the tracked vehicle disappears, lost is sent first, and then found is sent for
            // the strongest remaining vehicle, if any.
            if (!vehicles.contains(currentVehicle)) {
                logger.warn { "Current vehicleInfo was not found. Sending VEHICLE_LOST." }
                this.currentVehicle = null

                Event(action = Event.Action.VehicleLost, vehicleInfo = listOf(currentVehicle)).also(this::send)

                if (vehicles.any()) {
                    logger.warn { "Found new vehicleInfo. Sending VEHICLE_FOUND. ${vehicles[0]}" }
                    this.currentVehicle = vehicles[0]
                    Event(action = Event.Action.VehicleFound, vehicleInfo = vehicles).also(this::send)
                }
            } else {
                logger.i { "Current vehicleInfo is still found. Sending nothing." }
            }
        } else if (vehicles.isNotEmpty()) {
            logger.warn { "Found new vehicleInfo. Sending VEHICLE_FOUND. ${vehicles[0]}" }
            this.currentVehicle = vehicles[0]
            Event(action = Event.Action.VehicleFound, vehicleInfo = vehicles).also(this::send)
        }
    }

    /**
     * Scanning, and therefore every callback, runs only between start and stop.
     */
    override fun start() {
        scanner.start()
    }

    override fun stop() {
        scanner.stop()
    }
}
