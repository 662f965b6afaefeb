/*
 * Lazy log message supplier recording a resumeCurrentTrip() call.
 */
package app.controller

private object LogResumeCurrentTrip : () -> Any {
    override fun invoke() = "resumeCurrentTrip()"
}
