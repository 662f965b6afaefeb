package platform

/** Outcome of a BLE write; its ordinal is handed to the caller. */
enum class DeviceStatus {
    OK, ERR_DEVICE_NOT_FOUND, ERR_SERVICE_NOT_FOUND, ERR_WRITE_FAILED
}
