/*
 * Builds one log line as a timestamp, the level name, the bracketed logger name, an optional tag
 * and the lazily evaluated message, optionally followed by the chain of causes of a throwable. All
 * four variants repeat the same prefix layout, and each evaluates the message lambda inside a try
 * so that a throwing message still produces a line.
 */
package app.logging

import app.device.DateTime
import app.device.DateTimeCodec

object DefaultLogFormatter : LogFormatter {
    /**
     * Walks from e itself down its cause chain, labelling every link including e with "Caused by";
     * a throwable with cause c gives ", Caused by: 'e', Caused by: 'c'", and a null e gives an
     * empty string.
     */
    private fun describeCauses(e: Throwable?): String = buildString {
        var current: Throwable? = e
        // Stops at a throwable that reports itself as its cause, so a self-referencing link cannot
        // loop forever.
        while (current != null && current.cause != current) {
            append(", Caused by: '$current'")
            current = current.cause
        }
    }

    override fun format(level: LogLevel, loggerName: String, msg: () -> Any?): String =
        buildString {
            // The timestamp is taken when formatting runs, not when the logged event was created.
            append(
                DateTimeCodec.format(
                    DateTime()
                )
            )
            append(' ')
            append(level.name)
            append(": [")
            append(loggerName)
            append("] ")

            // Only Exception is caught; an Error thrown by the lambda still propagates to the
            // caller.
            append(try {
                msg().toString()
            } catch (ex: Exception) {
                "Log message invocation failed: $ex"
            })
        }


    override fun formatWithThrowable(
        level: LogLevel, loggerName: String, msg: () -> Any?, e: Throwable?
    ): String = buildString {
        append(
            DateTimeCodec.format(
                DateTime()
            )
        )
        append(' ')
        append(level.name)
        append(": [")
        append(loggerName)
        append("] ")

        append(try {
            msg().toString()
        } catch (ex: Exception) {
            "Log message invocation failed: $ex"
        })
        append(describeCauses(e))
    }


    override fun formatWithTag(
        level: LogLevel, loggerName: String, tag: String?, msg: () -> Any?
    ): String = buildString {
        append(
            DateTimeCodec.format(
                DateTime()
            )
        )
        append(' ')
        append(level.name)
        append(": [")
        append(loggerName)
        append("] ")
        // A null tag is written as the text "null".
        append(tag)
        append(' ')
        append(try {
            msg().toString()
        } catch (ex: Exception) {
            "Log message invocation failed: $ex"
        })
    }

    override fun formatWithTagAndThrowable(
        level: LogLevel, loggerName: String, tag: String?, msg: () -> Any?, e: Throwable?
    ): String = buildString {
        append(
            DateTimeCodec.format(
                DateTime()
            )
        )
        append(' ')
        append(level.name)
        append(": [")
        append(loggerName)
        append("] ")
        append(tag)
        append(' ')
        append(try {
            msg().toString()
        } catch (ex: Exception) {
            "Log message invocation failed: $ex"
        })
        append(describeCauses(e))
    }
}
