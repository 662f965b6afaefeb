package app.altitude

import android.hardware.SensorManager
import app.device.Environment
import app.device.PressureSensor
import app.location.LinkProvider
import app.tracking.Event

/**
 * Sends an AltitudeUpdate for each barometer reading, with the height estimated against the
 * standard atmosphere. Without a barometer it sends nothing.
 */
class AltitudeProvider(context: Environment) : LinkProvider() {
    override val name = "Provider.Altitude"

    private val sensor = PressureSensor(context) { reading ->
        // The sensor reports kPa; SensorManager.getAltitude takes hPa.
        val height = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, (reading.pressure * 10).toFloat())
        send(Event(action = Event.Action.AltitudeUpdate, altitude = Event.Altitude(reading.pressure, height.toDouble())))
    }

    override fun start() {
        if (!sensor.isAvailable()) logger.info { "No pressure sensor" }
        sensor.startListening()
    }

    override fun stop() = sensor.stopListening()
}
