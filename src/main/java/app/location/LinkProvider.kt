package app.location

import app.logging.Logger
import app.logging.LoggerFactory
import app.tracking.Event

/**
 * A source of tracking events. Events are sent to the listeners in the order they were added.
 */
abstract class LinkProvider(listeners: List<Listener> = emptyList()) {
    interface Listener {
        fun onEvent(provider: LinkProvider, event: Event)
    }

    abstract val name: String

    protected val logger: Logger by lazy { LoggerFactory.getLogger(name) }

    private val listeners = listeners.toMutableList()

    abstract fun start()
    abstract fun stop()

    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    protected fun send(event: Event) {
        listeners.toList().forEach { it.onEvent(this, event) }
    }
}

/**
 * A provider of location events that also answers with its last known location.
 */
abstract class LocationProvider : LinkProvider() {
    abstract fun lastLocation(): Event.Location?
}
