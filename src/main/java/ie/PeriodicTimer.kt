package ie

import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.concurrent.timer

/** Runs [block] every [intervalSeconds] until it returns false or the timer is cancelled. */
class PeriodicTimer(name: String, intervalSeconds: Double, block: () -> Boolean) {
    private val timer: Timer = Timer(name, true).also { t ->
        t.schedule(0L, (intervalSeconds * 1000).toLong()) {
            if (!block()) t.cancel()
        }
    }

    fun cancel() = timer.cancel()
}
