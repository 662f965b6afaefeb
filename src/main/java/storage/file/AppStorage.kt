package storage.file

import android.content.Context

/**
 * Paths are joined as strings, so a name may contain subdirectories, which are never created here.
 */
class AppStorage internal constructor(private val context: Context) {

    /**
     * Regular persistent storage file.
     * Path: {filesDir}/{name}
     */
    fun filesFile(name: String) = LocalFile("${getFilesDirPath()}/$name")

    /** The name the trip and tracking stores open their files under. */
    fun file(name: String) = filesFile(name)

    /**
     * Temporary file in the cache directory.
     * Path: {cacheDir}/{prefix}{suffix}
     */
    fun tempCacheFile(prefix: String, suffix: String) = LocalFile("${getCacheDirPath()}/$prefix$suffix")

    /**
     * Resolved on every call instead of cached.
     */
    fun getFilesDirPath(): String = context.filesDir.absolutePath
    @get:JvmName("filesDirPathValue")
    val filesDirPath: String get() = getFilesDirPath()
    val directoryPath: String get() = getFilesDirPath()
    /**
     * Creates {filesDir}/{prefix}{suffix} on disk if it does not exist yet.
     */
    fun createFile(prefix: String, suffix: String) = filesFile("$prefix$suffix").also { it.createFile() }

    fun getCacheDirPath(): String = context.cacheDir.absolutePath
}
