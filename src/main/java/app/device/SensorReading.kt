package app.device

/** A reading of a device sensor. */
sealed class SensorReading {
    /** Air pressure in kPa. */
    data class PressureReading(val pressure: Double) : SensorReading()
}
