package app.tracking

import gis.provider.source.DataProvider

/**
 * The tracking controller: starts and stops the providers and hands their events to listeners.
 */
interface ParsedConfig {
    val gisProvider: DataProvider
    val isRunning: Boolean

    fun start()
    fun start(event: Event)
    fun stop()
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    interface Listener {
        fun onEvent(event: Event)
    }
}
