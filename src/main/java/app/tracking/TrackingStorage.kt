/*
 * Persists a trip's tracking data as files under acme/<id>/, one JSON line per record, through the
 * generic FileAppender. Separate stores keep events, first-seen beacons, check-outs and
 * info-or-higher log messages; the event and beacon stores listen on the same CommonOption, the
 * log store hooks into LogSettings, and check-outs arrive only through addCheckOutInfo. register
 * must run before data arrives, because it creates the files and FileAppender.append drops records
 * while its file is missing. The last-sent indexes live in their own file and are cached after
 * setLastSentInfo.
 */
package app.tracking

import app.device.DateTime
import app.device.Environment
import app.device.Iso8601DateTimeSerializer
import app.logging.LogAppender
import app.logging.LogLevel
import app.logging.LogSettings
import app.logging.LoggerFactory
import app.tracking.Bundle2.Beacon
import app.tracking.Bundle2.CheckOutInfo
import app.tracking.Bundle2.LogEntry
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import storage.file.FileUtils
import storage.file.LocalFile

/**
 * Stores events in a file.
 *
 * There are stores for:
 *
 * - events (beginEvent, endEvent, ...)
 * - beacons (removed duplicates)
 * - check-outs
 * - log entries (only info and above)
 *
 * There is a method for each of the data sets that loads and deserializes the file. Do not call
 * this method more often than necessary.
 *
 * If a new piece of data is added, the method [addEvent], [addCheckOutInfo], or the private
 * `BeaconStore.onEvent()` must be called.
 *
 * You can delete all the data using [deleteFiles].
 */
internal class TrackingStorage(context: Environment, id: String) {
    /**
     * Turns info, warn and error messages into LogEntry lines; trace and debug do nothing, so
     * those levels never reach the file.
     */
    private class LogStore(file: LocalFile) : LogAppender {

        private val store = FileAppender(file, LogEntry.serializer())

        override fun trace(o: Any?) {}
        override fun debug(o: Any?) {}

        override fun info(o: Any?) {
            log(o.toString(), LogLevel.INFO.ordinal)
        }

        override fun warn(o: Any?) {
            log(o.toString(), LogLevel.WARN.ordinal)
        }

        override fun error(o: Any?) {
            log(o.toString(), LogLevel.ERROR.ordinal)
        }


        /**
         * Keeps only the text after the first ": ", so "Tracker: started" is stored as "started";
         * a message without that separator is kept whole.
         */
        private fun log(message: String, level: Int) {
            val logMsg = message.substringAfter(": ")
            store.append(LogEntry(logMsg, level + 1, DateTime()))
        }

        fun getLogs(): List<LogEntry> {
            return store.readAll()
        }

        /**
         * The file has to exist before the appender is added, because appends made while it is
         * missing are dropped.
         */
        fun startLogging() {
            // should create the logs file, if it doesn't already exist
            store.createFiles()
            LogSettings.instance.addAppender(this)
        }

        fun stopLogging() {
            LogSettings.instance.removeAppender(this)
        }
    }

    /**
     * Stores beacon info in [beacons].
     */
    private class BeaconStore(file: LocalFile) : ParsedConfig.Listener {

        /**
         * Beacons seen since this instance was created, compared by uuid, major and minor only; it
         * starts empty and is never filled from the file.
         */
        private val beacons = linkedSetOf<Beacon>()
        private val store = FileAppender(file, Beacon.serializer())

        override fun onEvent(event: Event) {
            if(event.action == Event.Action.BeaconUpdate) {
                // A BeaconUpdate with null beaconInfo or datetime throws NullPointerException
                // here; each beacon in the update gets the event's time.
                val beaconList = event.beaconInfo!!.map {
                    Beacon(it.uuid, it.major, it.minor, event.datetime!!)
                }

                // only beacons not seen before are appended to the file
                beaconList.forEach { if (beacons.add(it)) store.append(it) }
            }
        }

        /**
         * Reads the file rather than the in-memory set, so the result reflects whatever lines the
         * file holds.
         */
        fun getBeacons() : List<Beacon> = store.readAll().toList()

        fun register(trackingController: CommonOption) {
            // should create the beacons file, if it doesn't already exist
            store.createFiles()
            trackingController.addListener(this)
        }

        fun unregister(trackingController: CommonOption) {
            trackingController.removeListener(this)
        }
    }

    private class EventStore(file: LocalFile) : ParsedConfig.Listener {
        private val store = FileAppender(file, Event.serializer())

        fun getEvents(): List<Event> {
             return store.readAll()
        }

        /**
         * Beacon updates are skipped because BeaconStore records them; any other event is stored
         * with beaconInfo set to null, so beacon lists are written only to the beacons file.
         */
        override fun onEvent(event: Event) {
            when(event.action) {
                Event.Action.BeaconUpdate -> {
                    return
                }
                else -> {
                    if (event.beaconInfo == null) {
                        store.append(event)
                    } else {
                        val beaconInfo : List<Event.BeaconInfo>? = null
                        store.append(event.copy(beaconInfo = beaconInfo))
                    }
                }

            }
        }

        fun register(trackingController: CommonOption) {
            // should create the events file, if it doesn't already exist
            store.createFiles()
            trackingController.addListener(this)
        }

        fun unregister(trackingController: CommonOption) {
            trackingController.removeListener(this)
        }
    }

    private  class CheckOutStore(file: LocalFile) {

        private val store = FileAppender(file, CheckOutInfo.serializer())

        fun append(checkOutInfo: CheckOutInfo) {
            return store.append(checkOutInfo)
        }

        fun getCheckOutInfos(): List<CheckOutInfo> {
            return store.readAll().toList()
        }

        /**
         * Only creates the file when it is missing; an existing file and its lines are left
         * untouched.
         */
        fun clear() {
            store.createFiles()
        }
    }

    /**
     * Parent folder of every store file and of lastSent.txt; deleteFiles removes it with all of
     * them.
     */
    private val directory: LocalFile = createFile(context, "acme/$id/")
    private val logs = LogStore(createFile(context, "acme/$id/logs.txt"))
    private val events = EventStore(createFile(context, "acme/$id/events.txt"))
    private val beacons = BeaconStore(createFile(context, "acme/$id/beacons.txt"))
    private val checkOutInfos = CheckOutStore(createFile(context, "acme/$id/checkOutInfo.txt"))

    private val lastSentFile = createFile(context, "acme/$id/lastSent.txt")

    private fun createFile(context: Environment, path: String) = context.store.file(path)

    fun getEvents() = events.getEvents()
    fun getBeacons() = beacons.getBeacons()
    fun getLogs() = logs.getLogs()
    fun getCheckOutInfos() = checkOutInfos.getCheckOutInfos()

    fun addEvent(event: Event) = events.onEvent(event)
    fun addCheckOutInfo(info: CheckOutInfo) = checkOutInfos.append(info)

    /**
     * Creates each store's file and attaches the listeners; the check-out file is created here
     * too, since addCheckOutInfo writes nothing while it is missing.
     */
    fun register(trackingController: CommonOption) {
        logs.startLogging()
        events.register(trackingController)
        beacons.register(trackingController)
        checkOutInfos.clear()
    }

    /**
     * Detaches the listeners and the log appender but keeps the files, so the get methods still
     * return what was recorded.
     */
    fun unregister(trackingController: CommonOption) {
        events.unregister(trackingController)
        beacons.unregister(trackingController)
        logs.stopLogging()
    }

    private var lastSentInfo: LastSentInfo? = null
    
    /**
     * Returns the cached value once setLastSentInfo has run; otherwise reads the file on each
     * call, since the decoded value is not stored in the field. Gives null when the file is absent
     * or readBytes gives null, and Json.decodeFromString throws on malformed content.
     */
    fun getLastSentInfo(): LastSentInfo? {
        lastSentInfo?.let { return it }
        if(!lastSentFile.exists()) return null
        val content = lastSentFile.readBytes()
        if(content == null) {
            getBundleBuilderTag().warn { "LastSentFile does not exists!" }
            return null
        }
        val sentInfo = content.decodeToString()
        return Json.decodeFromString(LastSentInfo.serializer(), sentInfo)
    }

    fun setLastSentInfo(lastSentInfo: LastSentInfo) {
        // Deleting and recreating the file before appending leaves exactly one JSON document in it
        // instead of adding to the old one.
        lastSentFile.deleteRecursively()
        lastSentFile.createFile()
        lastSentFile.appendText(Json.encodeToString(LastSentInfo.serializer(), lastSentInfo))
        this.lastSentInfo = lastSentInfo
    }

    /**
     * Index of the last sent event and way point.
     */
    @Serializable
    data class LastSentInfo(
        val lastEventIdx: Int,
        val lastWayPointIdx: Int,
        @Serializable(with = Iso8601DateTimeSerializer::class)
        val datetime: DateTime = DateTime()
    )

    /**
     * Clearing the cache makes the next getLastSentInfo look at the now missing file and return
     * null.
     */
    fun deleteFiles() {
        directory.deleteRecursively()
        lastSentInfo = null
    }

    class FileAppender<T>(
        val file: LocalFile,
        private val serializer: KSerializer<T>
    ) {
        /**
         * Writes each value as one compact JSON line under the file lock, which readAll relies on
         * to split records; does nothing when the file does not exist.
         */
        fun append(value: T) {
            if(!file.exists()) return
            val msg = Json.encodeToString(serializer, value)
            return file.withLock { it.appendLine(msg) }
        }

        /**
         * Create the file and its directory if they do not exist yet.
         */
        fun createFiles() {
            // The directory is everything before the last '/', for example ".../acme/7/events.txt"
            // gives ".../acme/7". Failures to create the directory or file are only logged, not
            // thrown.
            getBundleBuilderTag().info { "Creating file at ${file.absolutePath2}" }
            // Create folders that might not exist:
            val dir = file.absolutePath2.substringBeforeLast('/')

            if (!FileUtils.fileExists(dir)) {
                getBundleBuilderTag().info { "Creating directory $dir" }
                if (!FileUtils.makeDirs(dir)) {
                    getBundleBuilderTag().warn { "Creating directory failed! $dir" }
                }
            } else {
                getBundleBuilderTag().info { "Directory already exists: $dir" }
            }
            if (!file.exists()) {
                getBundleBuilderTag().info { "Creating file ${file.absolutePath2}" }
                if (!file.createFile()) {
                    getBundleBuilderTag().warn { "Creating file failed! $dir" }
                }
            } else {
                getBundleBuilderTag().info { "File already exists ${file.absolutePath2}" }
            }
        }

        /**
         * Returns an empty list when the file is missing or readText gives null; blank lines are
         * skipped, and a line that fails to decode is logged and dropped, so one bad record does
         * not lose the rest.
         */
        fun readAll() : List<T> {
            return readLines()?.filter { it.length > 0 }
                ?.mapNotNull {
                try {
                    Json.decodeFromString(serializer, it)
                }catch (e: Throwable) {
                    LoggerFactory.createLogger(this::class.simpleName ?: "FileAppender").error(t = e) { "Failed to decode string '$it'" }
                    null
                }
            }
                ?.toList() ?: emptyList()
        }

        fun readLines(): Sequence<String>? {
            return if (file.exists()) {
                file.readText()?.lineSequence()
            } else {
                null
            }
        }

    }

}
