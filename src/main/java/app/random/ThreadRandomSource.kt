/*
 * Supplies the Random held by a RandomHolder on each getRandom call.
 */
package app.random

import java.util.Random

class ThreadRandomSource : RandomSource() {
    private val holder = RandomHolder()

    override fun getRandom(): Random {
        return holder.get()
    }
}
