package app.tracking

import app.device.DateTime
import app.device.IdProvider
import app.location.LinkProvider
import app.logging.Logger
import app.logging.LoggerFactory
import gis.provider.source.DataProvider

internal class TrackingControllerImpl(
    override val gisProvider: DataProvider,
    private val providers: List<LinkProvider>,
) : ParsedConfig,
    LinkProvider.Listener {
    private val listeners = mutableListOf<ParsedConfig.Listener>()
    private var running = false
    private val logger: Logger = LoggerFactory.getLogger("Tracking")

    init {
        providers.forEach { it.addListener(this) }
    }

    override val isRunning: Boolean
        get() = running

    override fun start() {
        start(
            Event(
                action = Event.Action.Start,
                eventId = IdProvider.newId(),
            ),
        )
    }

    /**
     * Running is set before providers start, so their events are forwarded. The start event
     * reaches listeners before them.
     */
    override fun start(event: Event) {
        running = true
        dispatchEvent(event)
        providers.forEach { it.start() }
    }

    override fun stop() {
        stop(Event())
    }

    /**
     * Providers stop before the Stop event is sent, and running stays true until it is sent.
     */
    fun stop(event: Event) {
        logger.debug({ "Stopping Controller" })
        providers.forEach { it.stop() }
        dispatchEvent(event.copy(action = Event.Action.Stop))
        running = false
    }

    override fun onEvent(provider: LinkProvider, event: Event) {
        if (!running) return

        // Providers' LocationUnknown events never reach listeners.
        if (event.action == Event.Action.LocationUnknown) {
            return
        }

        dispatchEvent(event)
    }

    private fun dispatchEvent(event: Event) {
        // Dispatch time replaces any datetime the event carried.
        val eventWithTimestamp = event.copy(datetime = DateTime())
        // Iterates a copy, so listeners may add or remove listeners during the callback.
        listeners.toList().forEach { it.onEvent(eventWithTimestamp) }
    }

    override fun addListener(listener: ParsedConfig.Listener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    override fun removeListener(listener: ParsedConfig.Listener) {
        listeners.remove(listener)
    }

    companion object
}
