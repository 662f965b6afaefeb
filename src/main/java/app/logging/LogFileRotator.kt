/*
 * Manages dated log files named prefix_yyyy-MM-dd.txt in the files directory of the environment's
 * store. Construction fixes today's path and deletes files older than seven days; enabling file
 * logging then sets the global level, creates today's file if needed and registers a FileAppender
 * for it with LogSettings. Several aliases and the level property all route to the same two
 * operations.
 */
package app.logging

import app.device.DateTime
import app.device.Environment
import storage.file.FileUtils
import storage.file.LocalFile

class LogFileRotator(prefix: String, context: Environment) {
    private val directory: String = context.store.getFilesDirPath().trimEnd('/')
    private val pattern = "${prefix}_(\\d{4})-(\\d{2})-(\\d{2})\\.txt".toRegex()

    /**
     * The date is fixed at construction, so an instance keeps writing to the same file after
     * midnight.
     */
    private val currentFilePath = "${directory}/${prefix}_${
        DateTime().format2("yyyy-MM-dd")
    }.txt"

    init {
        deleteOldFiles(7)
    }

    /**
     * Repeated calls create new appenders, but since appenders compare by path, the set in
     * LogSettings keeps just one per file.
     */
    fun enableFileLogging(loggingLevel: LogLevel): LocalFile {
        LogSettings.setLevel(loggingLevel)
        return createTodayFile().apply {
            LogSettings.addAppender(FileAppender(this))
        }
    }

    private fun createTodayFile(): LocalFile =
        LocalFile(currentFilePath).also {
            if (!it.exists()) {
                it.createFile()
            }
        }

    // Deletes log files older than the given number of days
    private fun deleteOldFiles(days: Int) {
        if (days <= 0) return

        try {
            // Seven days is 7 * 86400 = 604800 seconds before now.
            val thresholdDate = DateTime().minusSeconds(days * 24 * 60 * 60)
            // yyyyMMdd so that dates compare as integers
            val threshold = thresholdDate.format2("yyyyMMdd").toInt()
            FileUtils.listFileNames(directory)
                .mapNotNull { fileName ->
                    pattern.matchEntire(fileName)
                        ?.let { it.groupValues.takeLast(3).joinToString("").toInt() < threshold }
                        ?.takeIf { it }
                        ?.let { fileName }
                }
                .map { fileName -> "$directory/$fileName" }
                .forEach { file ->
                    FileUtils.deleteRecursively(file)
                }
        } catch (t: Throwable) {
            // Cleanup errors are logged and swallowed, so construction never fails because of
            // them.
            LoggerFactory.getLogger("LogFileHelper").error(t) { "Failed to cleanup logfiles" }
        }
    }

    fun listLogFiles(): List<String> = FileUtils.listFileNames(directory)
        .filter { pattern.matches(it) }
        .map { "$directory/$it" }
        .toList().ifEmpty {
            // Falls back to today's path even when that file has not been created yet.
            listOf(currentFilePath)
        }

    // The names the controller factory calls.
    fun getLogNames(): List<String> = listLogFiles()
    fun setLogLevel(loggingLevel: LogLevel): LocalFile = enableFileLogging(loggingLevel)
    fun logFile(loggingLevel: LogLevel): LocalFile = enableFileLogging(loggingLevel)
    val logs: List<String> get() = listLogFiles()
    val channels: List<String> get() = listLogFiles()
    /** Setting a level turns file logging on at that level. */
    var level: LogLevel? = null
        set(value) {
            // Assigning null only stores null; the global level and any registered appenders stay
            // as they were.
            field = value
            if (value != null) enableFileLogging(value)
        }
}
