/*
 * Stores one channel's push data as files under a directory named after the channel: a profile,
 * line and stop lists, and timestamps of the last full sync. Lists are kept as one JSON object per
 * line and read back by decoding each line separately. A sync file holds a single serialized
 * DateTime, written whenever a full list is saved. Every public read and write except the two
 * freshness checks runs through one Mutex, entered by blocking the calling thread. A profile found
 * only under the push subdirectory is copied into the channel directory on first read.
 */
package push

import kotlinx.coroutines.runBlocking
import app.device.DateTime
import app.device.Environment
import app.device.JsonProvider
import app.logging.LoggerFactory
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import push.data.NotificationLine
import push.data.NotificationStop
import push.data.Profile
import storage.file.FileUtils
import storage.file.LocalFile

internal class Storage(channel: String, context: Environment) {

    private val directory = context.store
    /**
     * For channel "a", profile.json sits at filesDirPath/a, while pushProfileFile points at
     * filesDirPath/push/a.
     */
    private val channelDirectory = "${directory.filesDirPath}/$channel"

    private val profileFile = LocalFile("$channelDirectory/profile.json")
    private val pushProfileFile = LocalFile("${directory.filesDirPath}/push/$channel/profile.json")
    private val linesFile = LocalFile("$channelDirectory/lines.json")
    private val linesSyncFile = LocalFile("$channelDirectory/lines_last_sync.json")
    private val stopsFile = LocalFile("$channelDirectory/stops.json")
    private val stopsSyncFile = LocalFile("$channelDirectory/stops_last_sync.json")
    private val tripsFile = LocalFile("$channelDirectory/trips.json")
    private val tripsSyncFile = LocalFile("$channelDirectory/trips_last_sync.json")
    private val connectionsFile = LocalFile("$channelDirectory/connections.json")
    private val connectionsSyncFile = LocalFile("$channelDirectory/connections_last_sync.json")

    private val logger by lazy { LoggerFactory.create("Storage") }

    /**
     * Creates the channel directory so that later writes into it have a parent; the push
     * subdirectory is never created here.
     */
    init {
        if (FileUtils.fileExists(channelDirectory).not())
            FileUtils.makeDirs(channelDirectory)
    }

    /**
     * A missing or blank file yields null rather than an empty list, and a line that fails to
     * decode throws out of this method.
     */
    private fun <T> readList(serializer: KSerializer<T>, file: LocalFile): List<T>? {
        if (file.exists().not()) return null
        val content = file.readText()
        if (content.isNullOrBlank()) return null
        return content.lineSequence().map {
            JsonProvider.json.decodeFromString(serializer, it)
        }.toList()
    }

    private val mutex = Mutex()

    /**
     * runBlocking holds the caller's thread until the lock is taken, and Mutex is not reentrant,
     * so a block must never call another locked member such as the lines getter.
     */
    private fun <T> locked(block: () -> T): T = runBlocking {
        mutex.withLock {
            block()
        }
    }

    // Drops every entry whose id is in the list; deletes the file when nothing is left.
    private fun <T> appendNewItems(list: List<Long>, serializer: KSerializer<T>, file: LocalFile, selector: (T) -> Long) {
        if (file.exists().not()) return
        val content = file.readText() ?: return
        // Example: stored entries with pushId 1, 2 and 3 and a list of [2] keep 1 and 3, and the
        // file is rewritten as two lines.
        val kept = content.lineSequence().map {
            JsonProvider.json.decodeFromString(serializer, it)
        }.filter {
            list.contains(selector(it)).not()
        }.toList()
        if (kept.isEmpty()) file.deleteRecursively() else {
            file.writeText(kept.toLines(serializer))
            file.touch()
        }
    }

    /**
     * Items are joined with "\n" and no trailing newline, so [A, B] becomes "A\nB".
     */
    private fun <T> List<T>.toLines(serializer: KSerializer<T>): String = joinToString("\n") {
        JsonProvider.json.encodeToString(serializer, it)
    }

    /**
     * Overwrites any earlier timestamp with the current time, which isFresh later compares
     * against.
     */
    private fun writeTimestamp(file: LocalFile) {
        file.createFile()
        file.writeText(JsonProvider.json.encodeToString(DateTime.serializer(), DateTime()))
        file.touch()
    }

    /**
     * Replaces the whole file; an empty list removes it, so a later read returns null.
     */
    private fun <T> writeList(list: List<T>, serializer: KSerializer<T>, file: LocalFile) {
        if (list.isEmpty()) {
            file.deleteRecursively()
            return
        }

        file.createFile()
        file.writeText(list.toLines(serializer))
        file.touch()
    }

    /**
     * Appends without touching the sync file. The "\n" separator is added only when the file
     * exists and items follow, because toLines leaves no trailing newline: existing "A" plus [B,
     * C] gives "A\nB\nC".
     */
    private fun <T> writeLines(list: List<T>, serializer: KSerializer<T>, file: LocalFile) {
        val data = list.toLines(serializer)
        if (file.exists() && list.isNotEmpty()) {
            file.appendText("\n")
            file.appendText(data)
        } else {
            file.appendText(data)
        }
        file.touch()
    }

    // Only called while the mutex is held.
    private fun hasNoData(): Boolean {
        profileFile.deleteRecursively()
        pushProfileFile.deleteRecursively()
        linesFile.deleteRecursively()
        stopsFile.deleteRecursively()
        tripsFile.deleteRecursively()
        linesSyncFile.deleteRecursively()
        stopsSyncFile.deleteRecursively()
        tripsSyncFile.deleteRecursively()
        connectionsSyncFile.deleteRecursively()
        return connectionsFile.deleteRecursively()
    }

    val lines: List<NotificationLine>?
        get() = locked { readList(NotificationLine.serializer(), linesFile) }

    val stops: List<NotificationStop>?
        get() = locked { readList(NotificationStop.serializer(), stopsFile) }

    // The getter forms the push controller calls.
    @JvmName("stopsList")
    fun getStops(): List<NotificationStop>? = stops
    @JvmName("linesList")
    fun getLines(): List<NotificationLine>? = lines

    // Recent means less than one day old.
    private fun isRecent(dateTime: DateTime?) = if (dateTime == null) false else
        DateTime().secondsSince(dateTime).toInt() < 60 * 60 * 24

    /**
     * Reads the sync file without taking the mutex; a missing file, or text that reads as null,
     * counts as not fresh.
     */
    private fun isFresh(file: LocalFile) = if (file.exists().not()) false else
        isRecent(file.readText()?.let { JsonProvider.json.decodeFromString(DateTime.serializer(), it) })

    fun setLines(lines: List<NotificationLine>) = locked {
        writeLines(lines, NotificationLine.serializer(), linesFile)
    }

    fun setStops(stops: List<NotificationStop>) = locked {
        writeLines(stops, NotificationStop.serializer(), stopsFile)
    }

    /**
     * Writing the timestamp after the list makes hasFreshLines true for the next day.
     */
    fun saveLinesAndSync(lines: List<NotificationLine>) = locked {
        writeList(lines, NotificationLine.serializer(), linesFile)
        writeTimestamp(linesSyncFile)
    }

    /**
     * A null profile deletes the stored file; write errors are logged and not rethrown.
     */
    fun setPushProfile(profile: Profile?): Unit = locked {
        try {
            if (profile == null) {
                profileFile.deleteRecursively()
            } else {
                profileFile.writeText(JsonProvider.json.encodeToString(profile))
            }
        } catch (e: Throwable) {
            logger.error(e) { "Failed to save push profile!" }
        }
    }

    fun saveStopsAndSync(stops: List<NotificationStop>) = locked {
        writeList(stops, NotificationStop.serializer(), stopsFile)
        writeTimestamp(stopsSyncFile)
    }

    fun deleteLines(ids: List<Long>) = locked {
        // Every stored line must carry a pushId, or the selector throws.
        appendNewItems(ids, NotificationLine.serializer(), linesFile) { it.pushId!! }
    }

    fun deleteStops(ids: List<Long>) = locked {
        appendNewItems(ids, NotificationStop.serializer(), stopsFile) { it.pushId!! }
    }

    fun hasFreshLines(): Boolean = isFresh(linesSyncFile)

    fun hasFreshStops(): Boolean = isFresh(stopsSyncFile)

    /**
     * The channel file is tried first, and the push-directory file only when no channel file
     * exists.
     */
    fun getPushProfile(): Profile? = locked {
        try {
            when {
                profileFile.exists() -> {
                    val content = profileFile.readText() ?: return@locked null
                    JsonProvider.json.decodeFromString<Profile?>(content)
                }
                pushProfileFile.exists() -> {
                    // Copies the profile from the push directory into the channel directory.
                    val content = pushProfileFile.readText() ?: return@locked null
                    profileFile.appendText(content)
                    // The push copy is deleted only when the channel file now holds exactly the
                    // text read, so it is kept if the channel file had content before the append.
                    if (content == profileFile.readText()) pushProfileFile.deleteRecursively()
                    JsonProvider.json.decodeFromString<Profile?>(content)
                }
                else -> null
            }
        } catch (e: Throwable) {
            logger.error(e) { "Failed to load push profile!" }
            // On any read or parse failure, this deletes the profile, push profile, lines, stops,
            // trips and connections files and their sync timestamps, and returns null.
            hasNoData()
            null
        }
    }
}
