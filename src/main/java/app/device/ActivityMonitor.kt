/*
 * Relays each event from an inner BatteryMonitor to the callback; start and stop simply delegate
 * to that monitor.
 */
package app.device

class ActivityMonitor(context: Environment, private val callback: (ActivityEvent) -> Unit) {
    private val recognizer = BatteryMonitor(context) { event -> callback(event) }
    fun start() {
        recognizer.start()
    }
    class ActivityEvent(val activityType: Int)
    fun stop() {
        recognizer.stop()
    }
}
