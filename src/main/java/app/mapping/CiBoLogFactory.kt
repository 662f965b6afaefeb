/*
 * Builds a LogFileRotator for an environment under one fixed name. The object wrapper forwards to
 * the top-level function.
 */
package app.mapping

import app.device.Environment
import app.logging.LogFileRotator

public fun create(context: Environment): LogFileRotator {
    return LogFileRotator(
        "BELTERIA_CIBO",
        context
    )
}

/** The form the controller factory calls: CiBoLogFactory.create(context). */
public object CiBoLogFactory {
    public fun create(context: Environment): LogFileRotator = app.mapping.create(context)
}
