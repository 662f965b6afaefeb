/*
 * Holds process-wide logging state: the level, defaulting to INFO, the registered appenders and
 * the formatter, defaulting to DefaultLogFormatter. Each sits in an atomic reference, and appender
 * changes replace an immutable set through updateAndGet, so concurrent add and remove calls do not
 * lose each other's updates.
 */
package app.logging

import java.util.concurrent.atomic.AtomicReference

object LogSettings {
    val instance: LogSettings get() = this


    private val level = AtomicReference(LogLevel.INFO)

    private val appenders: AtomicReference<Set<LogAppender>> = AtomicReference(emptySet())

    private val formatter = AtomicReference<LogFormatter>(DefaultLogFormatter)

    fun getLevel(): LogLevel = level.get()

    fun setLevel(logLevel: LogLevel) {
        level.set(logLevel)
    }

    fun getFormatter(): LogFormatter = formatter.get()

    fun addAppender(appender: LogAppender) {
        // Adding an appender equal to one already present leaves the set unchanged.
        appenders.updateAndGet { currentAppenders -> currentAppenders + appender }
    }

    fun removeAppender(appender: LogAppender) {
        appenders.updateAndGet { currentAppenders -> currentAppenders - appender }
    }

    fun getAppenders(): Set<LogAppender> = appenders.get()
}
