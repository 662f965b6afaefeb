/*
 * Builds a LogFileRotator tagged "BELTERIA_PUSH" for a given Environment.
 */
package app.push

import app.device.Environment
import app.logging.LogFileRotator

object PushFactory {

    fun createPush(context: Environment): LogFileRotator {
        return LogFileRotator("BELTERIA_PUSH", context)
    }

}
