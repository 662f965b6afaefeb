/*
 * Sets logging to debug and adds a file appender that writes to a text file named with the current
 * date, then returns that file.
 */
package app.beacon

import app.device.DateTime
import app.device.Environment
import app.logging.FileAppender
import app.logging.LogLevel
import app.logging.LogSettings
import storage.file.LocalFile

private fun createLogFile(context: Environment): LocalFile =
    context.store.createFile("ACME_TRACKING_${DateTime().format2("yyyy-MM-dd")}", ".txt")

fun setupFileLogging(context: Environment): LocalFile
{
    LogSettings.setLevel(LogLevel.DEBUG)

    return createLogFile(context)
        .also {
            LogSettings.addAppender(FileAppender(it))
        }
}
