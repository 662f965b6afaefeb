package app.tracking

import storage.file.LocalFile

/**
 * The tracking log file shared by all tracking controllers of the process.
 */
object LookUpTable {
    private var file: LocalFile? = null

    fun get(): LocalFile? = file

    fun set(file: LocalFile) {
        this.file = file
    }
}
