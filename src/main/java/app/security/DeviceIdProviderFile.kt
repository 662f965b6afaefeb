/*
 * Supplies a device id that persists across runs. The constructor reads the id from a JSON file.
 * If none can be read, it generates a new one with IdProvider and writes it back, so deviceId
 * stays fixed for the object's lifetime.
 */
package app.security

import app.device.Environment
import app.device.IdProvider
import app.logging.LoggerFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.Serializable
import storage.file.FileUtils
import storage.file.LocalFile

class DeviceIdProviderFile(context: Environment) : DeviceIdSource {
  private val logger = LoggerFactory.getLogger("Security.DeviceIdProvider")

  override val deviceId: String

  init {
    val storage = context.store.filesFile("shop/storage/deviceId.json")
    val id = loadDeviceId(storage)
    if (id != null) {
      deviceId = id
      logger.info { "Loaded DeviceId: $deviceId" }
    } else {
      val newDeviceId = IdProvider.newId()
      deviceId = newDeviceId
      saveDeviceId(newDeviceId, storage)
      logger.info { "Created DeviceId: $deviceId" }
    }
  }

  private fun loadDeviceId(storage: LocalFile): String? {
    // Returns null for a missing file, for null text or for content that cannot be decoded. Each
    // of these cases leads to a fresh id that overwrites the file.
    if (!storage.exists()) return null
    return storage.readText()?.let {
      try {
        Json.decodeFromString(Entry.serializer(), it).id
      } catch (e: Exception) {
        logger.error(e) { "Failed to load saved deviceId!" }
        null
      }
    }
  }

  private fun saveDeviceId(value: String, storage: LocalFile) {
    val entry = Entry(value)
    val storageDir = storage.absolutePath2.substringBeforeLast("/")
    // Creates the parent directory first, since the directory may not exist yet on a first run.
    FileUtils.makeDirs(storageDir)
    storage.createFile()
    storage.writeText(Json.encodeToString(Entry.serializer(), entry))
    storage.touch()
  }

  @Serializable
  private data class Entry(
    val id: String
  )
}
