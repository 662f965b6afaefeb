/*
 * setDelay ignores its argument, and getDuration returns zero for every name.
 */
package app.device

fun setDelay(dt: Long) {}

fun getDuration(name: String): ULong {
    return 0UL
}
