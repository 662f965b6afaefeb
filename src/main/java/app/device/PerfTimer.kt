package app.device

import app.logging.LoggerFactory

/** Measures how long a named task takes and logs it when stopped. */
object PerfTimer {
    class Handle(val name: String, val start: Long = System.nanoTime())

    private val logger = LoggerFactory.getLogger("PerfTimer")

    fun start(name: String) = Handle(name)

    fun stop(handle: Handle) {
        logger.debug { "${handle.name}: ${(System.nanoTime() - handle.start) / 1_000_000} ms" }
    }
}
