/*
 * Wraps one java.io.File fixed at construction and forwards reads, writes, creation and deletion
 * to it. Every path property resolves to the same absolute path through getAbsolutePath2.
 */
package storage.file

import java.io.File

class LocalFile internal constructor(path: String) {
    private val file = File(path)

    fun writeText(text: String) {
        file.writeText(text)
    }

    fun appendLine(text: String) {
        // A newline is added after every call, so repeated calls write one entry per line.
        file.appendText(text + "\n")
    }

    // No-op.
    fun touch() {}

    /**
     * Returns false and leaves the file untouched when it already exists.
     */
    fun createFile(): Boolean {
        return file.createNewFile()
    }

    fun exists(): Boolean {
        return file.exists()
    }

    fun getAbsolutePath2(): String {
        return file.absolutePath
    }

    @get:JvmName("absolutePath2Value")
    val absolutePath2: String
        get() = getAbsolutePath2()

    val path: String get() = absolutePath

    val absolutePath: String
        get() = absolutePath2

    fun readBytes(): ByteArray {
        return file.readBytes()
    }

    fun readText(): String {
        return file.readText()
    }

    fun deleteRecursively(): Boolean {
        return file.deleteRecursively()
    }

    /**
     * Locks only this LocalFile object, so two instances created for the same path do not exclude
     * each other.
     */
    fun withLock(block: (LocalFile) -> Unit) {
        synchronized(this) {
            block(this)
        }
    }

    fun appendText(text: String) {
        file.appendText(text)
    }
}
