/*
 * Writes every log level the same way, appending the object's string form as one line to a single
 * file. Parent directories are created at construction if the file is missing. Equality depends
 * only on the absolute path.
 */
package app.logging

import storage.file.FileUtils
import storage.file.LocalFile
import java.util.concurrent.atomic.AtomicReference

class FileAppender(file: LocalFile) : LogAppender {
    private val file: AtomicReference<LocalFile> = AtomicReference(file)
    private val filePath = file.getAbsolutePath2()

    init {
        if (!file.exists()) {
            // Derives the parent directory by cutting the path at its last '/'.
            FileUtils.makeDirs(file.getAbsolutePath2().substringBeforeLast('/'))
        }
    }


    override fun debug(o: Any?) {
        file.get().withLock {
            it.appendLine(o.toString())
        }
    }

    override fun error(o: Any?) {
        file.get().withLock {
            it.appendLine(o.toString())
        }
    }

    override fun info(o: Any?) {
        file.get().withLock {
            it.appendLine(o.toString())

        }
    }

    override fun warn(o: Any?) {
        file.get().withLock {
            it.appendLine(o.toString())

        }
    }

    override fun trace(o: Any?) {
        file.get().withLock {
            it.appendLine(o.toString())

        }
    }

    /**
     * Path-based equality lets the appender set in LogSettings treat two appenders for the same
     * file as one.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (FileAppender::class.java != other?.javaClass) return false

        other as FileAppender

        return filePath == other.filePath
    }

    override fun hashCode(): Int {
        return filePath.hashCode()
    }
}
