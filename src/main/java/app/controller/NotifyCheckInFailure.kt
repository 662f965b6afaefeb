/*
 * Failure handler that ignores the error and only calls setDelay with delay.
 */
package app.controller

import app.device.setDelay

private class NotifyCheckInFailure(private val delay: Long) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) =
            setDelay(delay).let { Unit }
}
