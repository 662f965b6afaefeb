package ie

import java.util.Timer
import kotlin.concurrent.timer

/** Runs [block] every [intervalSeconds] until it returns false or the timer is cancelled. */
class PeriodicTimer(name: String, intervalSeconds: Double, block: () -> Boolean) {
    private val timer: Timer = timer(name, daemon = true, period = (intervalSeconds * 1000).toLong()) {
        if (!block()) cancel()
    }

    fun cancel() = timer.cancel()
}
