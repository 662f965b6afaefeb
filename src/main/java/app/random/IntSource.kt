package app.random

import app.platform.platformDefaults
import java.io.Serializable

abstract class IntSource {
    abstract fun nextInt(): Int

    // Shared instance that forwards every call to the platform's default source.
    companion object Default : IntSource(), Serializable {
        /**
         * Resolved once when the companion initializes; every nextInt call reuses it.
         */
        private val instance: IntSource = platformDefaults.defaultIntSource()

        override fun nextInt(): Int {
            return instance.nextInt()
        }
    }
}
