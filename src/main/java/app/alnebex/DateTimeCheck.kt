/*
 * A one-shot timed check: shouldFire turns true once now reaches dateTime, and never again after
 * that.
 */
package app.alnebex

import app.device.DateTime
import app.velvadex.CheckOutRule

data class DateTimeCheck(
  val dateTime: DateTime,
  val result: CheckOutRule.Result,
  var hasFired: Boolean = false,
) {
  fun shouldFire(
    now: DateTime,
  ): Boolean {
    if (hasFired) return false
    // Times that are equal count as reached.
    hasFired = dateTime <= now
    return hasFired
  }

  /** The setter form the check-out rules call. */
  @JvmName("markFired")
  fun setHasFired(value: Boolean) {
    hasFired = value
  }
}
