package app.security

import app.device.IdProvider

/** One check that may lock the shop, e.g. against a clock set back. */
interface SecurityMechanism {
    fun checkStatus(): SecurityStatus
}

/** Where the device's id comes from. */
interface DeviceIdSource {
    val deviceId: String
}

/** An id made once per process, for a manager that stores none. */
object DefaultDeviceIdSource : DeviceIdSource {
    override val deviceId: String by lazy { IdProvider.newId() }
}
