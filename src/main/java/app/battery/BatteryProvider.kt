package app.battery

import app.device.BatteryMonitor
import app.device.Environment
import app.location.LinkProvider
import app.tracking.Event

/** Sends a BatteryUpdate with the charge in percent on start and on every change. */
class BatteryProvider(context: Environment) : LinkProvider() {
    override val name = "Provider.Battery"

    private val monitor = BatteryMonitor(context) { event ->
        send(Event(action = Event.Action.BatteryUpdate, batteryInfo = Event.BatteryInfo(event.activityType)))
    }

    override fun start() = monitor.start()
    override fun stop() = monitor.stop()
}
