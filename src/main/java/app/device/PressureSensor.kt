package app.device

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class PressureSensor(context: Environment, update: (SensorReading.PressureReading)->Unit
) {
    private val sensorManager: SensorManager =
        context.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * This is null when the device has no pressure sensor. Start and stop then do nothing.
     */
    private val sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)
    /**
     * A single listener instance is used so that unregistering matches the earlier registration.
     */
    private val listener = SensorEventForwarder(update)

    fun isAvailable(): Boolean {
        return sensor != null
    }

    fun startListening() {
        sensor?.let { sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    fun stopListening() {
        sensor?.let { sensorManager.unregisterListener(listener, it) }
    }


    private class SensorEventForwarder(
        private val update: (SensorReading.PressureReading) -> Unit
    ): SensorEventListener {
        /**
         * Called when sensor values have changed.
         *
         * @param event the [SensorEvent][android.hardware.SensorEvent].
         */
        override fun onSensorChanged(event: SensorEvent?) {
            // Null events are skipped.
            if (event != null) {
                // The first value is divided by ten. For example, 1013.25 is reported as 101.325.
                val kPa = event.values[0].toDouble()/10
                update(SensorReading.PressureReading(pressure = kPa))
            }
        }

        /**
         * Called when the accuracy of a sensor has changed.
         *
         * @param sensor the sensor whose accuracy has changed.
         * @param accuracy the new accuracy of this sensor.
         */
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            // Not used
        }
    }
}
