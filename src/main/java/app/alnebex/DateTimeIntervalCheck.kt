/*
 * A repeating timed check: once dateTime is reached, it fires at most once per interval seconds.
 */
package app.alnebex

import app.device.DateTime
import app.velvadex.CheckOutRule

data class DateTimeIntervalCheck(
  val dateTime: DateTime,
  val interval: Double,
  val result: CheckOutRule.Result,
  private var lastFired: Double = 0.0,
) {
  fun shouldFire(
    now: DateTime,
  ): Boolean {
    if (dateTime > now) return false
    // A gap exactly equal to interval does not fire; lastFired records the firing time.
    return if (now.epochSeconds - lastFired > interval) {
      lastFired = now.epochSeconds
      true
    } else {
      false
    }
  }
}
