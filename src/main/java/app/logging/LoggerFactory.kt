package app.logging

/** Hands out [Logger]s by name; the other names are the forms its callers use. */
object LoggerFactory {
    fun getLogger(tag: String): Logger = Logger(tag)

    fun logger(name: String): Logger = getLogger(name)
    fun create(name: String): Logger = getLogger(name)
    fun get(name: String): Logger = getLogger(name)
    fun withTag(name: String): Logger = getLogger(name)
    fun createLogger(name: String): Logger = getLogger(name)

    val instance: LoggerFactory get() = this

    /** A logger without a specific name. */
    val logger: Logger by lazy { getLogger("Default") }
}
