/*
 * Lazy log message naming a stop that has no coordinates to verify.
 */
package app.controller

private class LogCannotVerifyStop(private val stop: Stop) : () -> Any {
    override fun invoke() =
            "Can not verify stop '${stop.name}' (${stop.globalId}) because no coordinates have " +
            "been specified"
}
