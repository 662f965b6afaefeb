package app.security

import app.ticket.ContextHolder

/** Gives the id of this installation that the shop binds tickets to. */
interface DeviceIdSource {
  val deviceId: String
}

/** The id kept in the app's files, read on first use. */
object DefaultDeviceIdSource : DeviceIdSource {
  override val deviceId: String by lazy { DeviceIdProviderFile(ContextHolder.context).deviceId }
}
