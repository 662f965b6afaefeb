package app.logging

/** Severity of a log line; a line is written when its level is at least [LogSettings.getLevel]. */
enum class LogLevel { TRACE, DEBUG, INFO, WARN, ERROR }
