/*
 * Offers path-based helpers that each build a java.io.File and call one operation on it.
 */
package storage.file

import java.io.File

internal object FileUtils {

    fun fileExists(path: String): Boolean {
        return File(path).exists()
    }

    fun listFileNames(path: String): List<String> {
        // A missing path, a non-directory or an unreadable directory gives an empty list instead
        // of null.
        return (File(path).listFiles() ?: emptyArray()).map { it.name }
    }

    fun makeDirs(path: String): Boolean {
        return File(path).mkdirs()
    }

    fun deleteRecursively(path: String): Boolean {
        return File(path).deleteRecursively()
    }
}
