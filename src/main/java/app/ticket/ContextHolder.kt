/*
 * Holds a process-wide Environment that must be assigned before its first read, or lateinit
 * throws.
 */
package app.ticket

import app.device.Environment

object ContextHolder {
    lateinit var context: Environment
}
