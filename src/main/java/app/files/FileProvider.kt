package app.files

/** Reads a named text file whole; null when it cannot be read. */
interface FileProvider {
    fun readFile(filename: String): String?
    fun readText(filename: String): String = readFile(filename) ?: ""
}
