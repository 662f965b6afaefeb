package app.logging

/** The logger type that HTTP clients take; it is the same [Logger]. */
typealias ErrorLogger = Logger

/**
 * Formats each message with [LogSettings.getFormatter] and hands it to every appender of
 * [LogSettings] when its level is at least [LogSettings.getLevel]. Messages are lambdas, so they
 * are only built when written. The short and alternative names are the forms the callers use.
 */
class Logger(private val name: String) {

    private fun write(level: LogLevel, tag: String?, tagged: Boolean, e: Throwable?, withCause: Boolean, msg: () -> Any?) {
        if (level < LogSettings.getLevel()) return
        val appenders = LogSettings.getAppenders()
        if (appenders.isEmpty()) return
        val formatter = LogSettings.getFormatter()
        val line = when {
            tagged && withCause -> formatter.formatWithTagAndThrowable(level, name, tag, msg, e)
            tagged -> formatter.formatWithTag(level, name, tag, msg)
            withCause -> formatter.formatWithThrowable(level, name, msg, e)
            else -> formatter.format(level, name, msg)
        }
        appenders.forEach {
            when (level) {
                LogLevel.TRACE -> it.trace(line)
                LogLevel.DEBUG -> it.debug(line)
                LogLevel.INFO -> it.info(line)
                LogLevel.WARN -> it.warn(line)
                LogLevel.ERROR -> it.error(line)
            }
        }
    }

    private fun at(level: LogLevel, msg: () -> Any?) = write(level, null, false, null, false, msg)
    private fun at(level: LogLevel, tag: String?, msg: () -> Any?) = write(level, tag, true, null, false, msg)

    fun trace(msg: () -> Any?) = at(LogLevel.TRACE, msg)
    fun trace(tag: String?, msg: () -> Any?) = at(LogLevel.TRACE, tag, msg)
    fun traceTagged(tag: String, msg: () -> Any?) = trace(tag, msg)
    fun verbose(msg: () -> Any?) = trace(msg)
    fun verbose(tag: String?, msg: () -> Any?) = trace(tag, msg)

    fun debug(msg: () -> Any?) = at(LogLevel.DEBUG, msg)
    fun debug(tag: String?, msg: () -> Any?) = at(LogLevel.DEBUG, tag, msg)
    fun debugTagged(tag: String, msg: () -> Any?) = debug(tag, msg)
    fun d(msg: () -> Any?) = debug(msg)

    fun log(message: () -> Any?) = debug(message)
    fun log(tag: String, msg: () -> Any?) = debug(tag, msg)
    fun logTagged(tag: String, msg: () -> Any?) = debug(tag, msg)
    fun logWithTag(tag: String, msg: () -> Any?) = debug(tag, msg)
    fun logThrowable(t: Throwable?, msg: () -> Any?) = write(LogLevel.DEBUG, null, false, t, true, msg)

    fun info(msg: () -> Any?) = at(LogLevel.INFO, msg)
    fun info(tag: String?, msg: () -> Any?) = at(LogLevel.INFO, tag, msg)
    fun infoTagged(tag: String, msg: () -> Any?) = info(tag, msg)
    fun i(msg: () -> Any?) = info(msg)
    fun notice(msg: () -> Any?) = info(msg)

    fun warn(msg: () -> Any?) = at(LogLevel.WARN, msg)
    fun warn(tag: String?, msg: () -> Any?) = at(LogLevel.WARN, tag, msg)

    fun error(msg: () -> Any?) = at(LogLevel.ERROR, msg)
    fun error(tag: String, msg: () -> Any?) = at(LogLevel.ERROR, tag, msg)
    fun error(t: Throwable?, msg: () -> Any?) = write(LogLevel.ERROR, null, false, t, true, msg)
    fun error(tag: String, t: Throwable?, msg: () -> Any?) = write(LogLevel.ERROR, tag, true, t, true, msg)

    /** [tag] is the message supplier (callers pass label objects); it defaults to an empty text. */
    fun e(throwable: Throwable?, tag: () -> Any? = { "" }) = error(throwable, tag)
}
