/*
 * Detects the device clock being set backwards by saving the last seen time in a JSON file and
 * comparing it with the current time on each check. Once a backward jump is seen, the tamper flag
 * is saved, and every later check reports locked. The entry is cached after the first load, and
 * each save updates both the cache and the file.
 */
package app.security

import app.device.DateTime
import app.device.Environment
import app.device.Iso8601DateTimeSerializer
import app.logging.LoggerFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.Serializable
import storage.file.FileUtils
import storage.file.LocalFile

class DateTimeTamperDetection(context: Environment) : SecurityMechanism {

  private val logger = LoggerFactory.getLogger("DateTimeTamper")

  private val storage: LocalFile = context.store.filesFile("shop/storage/dateTimeTemper.json")

  private var entry: Entry? = null

  init {
    val storageDir = storage.absolutePath2.substringBeforeLast("/")
    // Creates the parent directory up front so that saveEntry can create the file.
    FileUtils.makeDirs(storageDir)
  }

  private fun loadEntry(): Entry {
    this.entry?.let {
      return it
    }

    return try {
      val str = storage.readText()!!
      val loaded = Json.decodeFromString(Entry.serializer(), str)
      entry = loaded
      loaded
    } catch (e: Throwable) {
      val entry = Entry(timestamp = DateTime(), tamperDetected = false)
      saveEntry(entry)
      entry
    }
  }

  private fun saveEntry(current: Entry) {
    logger.debug { "Writing ${current}" }

    entry = current

    storage.createFile()
    storage.writeText(Json.encodeToString(Entry.serializer(), current))
    storage.touch()
  }


  @Serializable
  private data class Entry(
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val timestamp: DateTime,
    val tamperDetected: Boolean
  )

  override fun checkStatus(): SecurityStatus {
    val entry = loadEntry()
    val nowTimestamp = DateTime()
    return when {
      entry.tamperDetected -> { // Known tamper
        SecurityStatus(isLocked = true, SecurityStatus.Reason.DateTimeTamper)
      }
      nowTimestamp >= entry.timestamp -> { // No tamper
        saveEntry(Entry(nowTimestamp, tamperDetected = false))
        SecurityStatus(isLocked = false, null)
      }
      else -> { // Detected tamper
        logger.warn { "DateTimeTamper detected! Last timestamp was ${entry.timestamp}, now: $nowTimestamp" }
        saveEntry(Entry(nowTimestamp, tamperDetected = true))
        SecurityStatus(isLocked = true, SecurityStatus.Reason.DateTimeTamper)
      }
    }
  }
}
