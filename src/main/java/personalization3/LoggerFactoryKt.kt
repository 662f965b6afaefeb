/*
 * Builds a rotating file logger under a fixed tag for the given environment.
 */
package personalization3

import app.device.Environment
import app.logging.LogFileRotator

internal fun createLogger(context: Environment): LogFileRotator {
    return LogFileRotator("BELTERIA_PERSONALIZATION", context)
}
