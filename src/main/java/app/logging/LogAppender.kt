package app.logging

/** Receives every formatted line whose level passes [LogSettings.getLevel]. */
interface LogAppender {
    fun trace(o: Any?)
    fun debug(o: Any?)
    fun info(o: Any?)
    fun warn(o: Any?)
    fun error(o: Any?)
}
