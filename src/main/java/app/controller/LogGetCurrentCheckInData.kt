/*
 * Lazy log message supplier recording a getCurrentCheckInData() call.
 */
package app.controller

private object LogGetCurrentCheckInData : () -> Any {
    override fun invoke() = "getCurrentCheckInData()"
}
