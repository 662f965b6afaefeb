package app.logging

/** Turns a message into the line that the appenders receive. */
interface LogFormatter {
    fun format(level: LogLevel, loggerName: String, msg: () -> Any?): String
    fun formatWithThrowable(level: LogLevel, loggerName: String, msg: () -> Any?, e: Throwable?): String
    fun formatWithTag(level: LogLevel, loggerName: String, tag: String?, msg: () -> Any?): String
    fun formatWithTagAndThrowable(level: LogLevel, loggerName: String, tag: String?, msg: () -> Any?, e: Throwable?): String
}
