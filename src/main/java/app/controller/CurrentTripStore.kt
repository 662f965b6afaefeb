package app.controller

import app.config.Configuration
import app.device.Environment
import app.device.JsonProvider
import kotlinx.serialization.KSerializer
import storage.file.FileUtils
import storage.file.LocalFile

class CurrentTripStore(
    config: Configuration,
    context: Environment,
) {
    /**
     * Each cacheKey gets its own directory.
     */
    private val filePath = "cibo/${config.cacheKey}"
    private val tripFile = context.store.filesFile("$filePath/current_trip.json")

    init {
        // Ensure the directory exists
        FileUtils.makeDirs(tripFile.absolutePath.substringBeforeLast('/'))
    }

    // --- In-memory cache accessors ---

    /** Returns the cached trip, loading from disk if needed. */
    fun getCurrentTrip(): CurrentTrip? {
        // Once loaded, the cached value is returned even when null, without reading disk.
        if (TripCache.loaded) {
            return TripCache.trip
        }

        // First access: load from disk
        val t = readCurrentTrip()
        TripCache.trip = t
        TripCache.loaded = true
        return t
    }

    /**
     * Check-in and check-out flags are kept in memory only, never written to disk.
     */
    fun isCheckedIn(): Boolean = TripCache.checkedIn

    fun isCheckedOut(): Boolean = TripCache.checkedOut

    fun setCheckedIn(checkedIn: Boolean) {
        TripCache.checkedIn = checkedIn
    }

    fun setCheckedOut(checkedOut: Boolean) {
        TripCache.checkedOut = checkedOut
    }

    /** Updates both the in-memory cache and persists to disk. */
    fun setCurrentTrip(trip: CurrentTrip?) {
        // The cache is set first, so it holds the new trip even if the write throws.
        TripCache.trip = trip
        writeCurrentTrip(trip)
    }

    private fun <T> read(
        serializer: KSerializer<T>,
        file: LocalFile,
    ): T? =
        if (!file.exists()) {
            null
        } else {
            val contents: String? = file.readText()
            // Null contents give null; malformed JSON throws from decodeFromString.
            contents?.let {
                JsonProvider.json.decodeFromString(serializer, it)
            }
        }

    private fun readCurrentTrip(): CurrentTrip? =
        read(CurrentTrip.serializer(), tripFile)

    private fun <T> write(
        value: T?,
        serializer: KSerializer<T>,
        file: LocalFile,
    ) {
        // Null means no current trip, so the file is removed.
        if (value == null) {
            file.deleteRecursively()
            return
        }

        // The file holds exactly one JSON object, the latest.
        file.deleteRecursively()
        file.appendText(JsonProvider.json.encodeToString(serializer, value))
        file.touch()
    }

    private fun writeCurrentTrip(trip: CurrentTrip?) {
        write(trip, CurrentTrip.serializer(), tripFile)
    }
}
