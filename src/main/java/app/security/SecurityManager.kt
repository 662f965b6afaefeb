/*
 * Pairs a device id source with ordered security mechanisms. checkStatus returns the first locked
 * status in that order, or the shared unlocked status when none lock.
 */
package app.security

class SecurityManager(
  private val deviceIdProvider: DeviceIdSource,
  private val mechanisms: List<SecurityMechanism>,
) {

  val deviceId: String
    get() = deviceIdProvider.deviceId

  companion object {
    fun create(): SecurityManager {
      return SecurityManager(
        deviceIdProvider = DefaultDeviceIdSource,
        mechanisms = listOf(
        )
      )
    }
  }

  fun checkStatus(): SecurityStatus {
    for (mechanism in mechanisms) {
      val status = mechanism.checkStatus()

      if (status.isLocked) {
        return status
      }
    }

    return SecurityStatus.unlocked()
  }
}
