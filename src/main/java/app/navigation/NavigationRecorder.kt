package app.navigation

import app.device.DateTime
import app.device.Environment
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import navigation.Record
import navigation.StateChange
import storage.file.FileUtils
import storage.file.LocalFile

/**
 * Every recorded state change also writes a snapshot to the file.
 */
public class NavigationRecorder(private val file: LocalFile) : EventLog() {
    public constructor(
        context: Environment
    ) : this(file = NavigationRecorder.createRecordFile(context.store.getFilesDirPath()))

    override fun recordStateChange(stateChange: StateChange) {
        super.recordStateChange(stateChange)
        snapshot()
    }

    /**
     * Each call rewrites the file with the encoded record, so it holds one record to play back.
     */
    override fun snapshot(): Record {
        return super.snapshot().also {
            val json = Json.encodeToString(it)
            file.createFile()
            file.writeText(json)
            file.touch()
        }
    }

    public companion object {
        public fun listRecordings(context: Environment): List<String> {
            val directory = context.store.getFilesDirPath()
            return FileUtils
                .listFileNames(directory)
                .asSequence()
                .filter { it.startsWith("record-") }
                .map { "$directory/$it" }
                .sorted()
                .toList()
        }

        public fun createRecordFile(folder: String): LocalFile =
            buildRecordFile(file = LocalFile(folder))

        private fun buildRecordFile(file: LocalFile): LocalFile {
            val timestamp = DateTime().format("YYMMdd-HHmmss")
            val name = "/record-$timestamp.json"

            // The name starts with "/", so a trailing slash is trimmed from the folder first.
            return LocalFile(file.absolutePath2.trimEnd('/') + name)
        }
    }
}
