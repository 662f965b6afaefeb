/*
 * Replays a recorded navigation session in place of live tracking. PlaybackTrackingController
 * re-emits the record's events with their recorded time gaps, and these feed a
 * NavigationManagerImpl built with an in-memory recorder, no-op recalculation and that controller.
 * An internal listener is registered next to the caller's listener; it changes the replay delay
 * factor as the travel mode changes, and it cancels a shared Job when navigation stops. The public
 * stop, performAction and getActions methods forward to the inner manager. Constructing an
 * instance also turns on debug logging globally.
 */
package navigation

import app.logging.LogFeature
import app.logging.LogLevel
import app.logging.LogSettings
import app.navigation.NavigationMemoryRecorder
import app.tracking.Event
import app.tracking.ParsedConfig
import gis.provider.source.DataProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import logging.LoggerImpl
import kotlin.time.Duration.Companion.seconds

class PlaybackNavigation(configuration: NavigationManager.Configuration, listener: NavigationManager.NavigationListener, record: Record) : NavigationManager {
    /**
     * This Job is cancelled on stop and by the controller's cancel handler; the replay coroutine
     * runs in the controller's own MainScope, not under this Job.
     */
    private val scope = Job()
    private val trackingController = PlaybackTrackingController(record.events)
    private val internalListener = object :NavigationManager.NavigationListener{
        override fun onStopNavigation() {
            scope.cancel()
        }

        override fun onLocationUpdate(
            latitude: Double,
            longitude: Double,
            index: Int
        ) {
        }

        override fun onRouteUpdate(
            serviceName: String?,
            serviceList: List<String>
        ) {
        }

        // Each travel mode sets speed, which the controller multiplies into every recorded gap;
        // after DestinationReached, a 10 s gap becomes a 1000 s wait.
        override fun onResult(change: StateChange) {
            val tracking = trackingController
            when (change.state) {
                TravelMode.Walk -> {
                    tracking.speed = configuration.playback.exitVehicleMaxOffset
                }

                TravelMode.EnterVehicle -> {
                    tracking.speed = configuration.playback.enterVehicleMaxOffset
                }

                TravelMode.ExitVehicle -> {
                    tracking.speed = configuration.playback.exitVehicleMaxDistance
                }

                TravelMode.DestinationReached -> {
                    tracking.speed = 100.0
                }

                else -> {}
            }
        }

        override fun onProgress(
            current: Int,
            total: Int
        ) {
        }
    }
    /**
     * Kotlin runs initializers in declaration order, so this block runs before delegate is built;
     * the cancel handler is therefore registered before the manager could start any replay.
     */
    init {
        LogSettings.addAppender(LogFeature)
        LogSettings.setLevel(LogLevel.DEBUG)
        trackingController.addCancelHandler {
            scope.cancel()
        }
    }
    private val delegate = run {
        val memoryRecorder = NavigationMemoryRecorder()
        val memoryLogger = LoggerImpl("Navigation", memoryRecorder)
        val behaviors = BehaviorSet.create(memoryLogger)
        // Both listeners receive every callback, so the caller sees the same results the internal
        // listener uses to adjust speed.
        val listeners = listOf(listener, internalListener)
        // The journey comes from the first recorded state change; an empty list throws
        // IndexOutOfBoundsException and a null journey throws NullPointerException.
        val journey = record.stateChanges[0].journey!!
        // The lambda returns the single controller instance, so each call yields the same playback
        // controller.
        val manager = NavigationManagerImpl(configuration, memoryRecorder, memoryLogger, Recalculation.NoOp, behaviors, listeners, journey) {
            trackingController
        }
        manager
    }

    override fun stop() {
       delegate.stop()
    }

    override fun performAction(type: Action.ActionType) {
        delegate.performAction(type)
    }

    override fun getActions(): List<Action> {
       return delegate.getActions()
    }

    /**
     * Replays a fixed event list: start launches a coroutine that delivers events to the
     * registered listeners, and stop cancels that coroutine.
     */
    private class PlaybackTrackingController(private val events: List<Event>) : ParsedConfig{
        override val gisProvider: DataProvider
            get() = TODO("Not yet implemented")
        private var running = false
        private var job: Job? = null
        private val listeners = mutableListOf<ParsedConfig.Listener>()
        private val coroutineScope = MainScope()
        private val cancelHandlers = mutableListOf<(Throwable?) -> Unit>()
        var speed: Double = 1.0

        override fun stop() {
            running = false
            job?.cancel("Navigation stopped")
        }

        /**
         * The given event goes to the listeners at once, and then replay restarts from the first
         * recorded event.
         */
        override fun start(event: Event) {
            listeners.forEach {
                it.onEvent(event)
            }
            start()
        }

        override val isRunning: Boolean
            get() = running

        // Replays the recorded events, waiting their recorded time gap scaled by speed
        override fun start() {
            // Cancelling the previous job first keeps only one replay running, so calling start
            // again restarts from the beginning.
            job?.cancel()
            running = true
            this.job = coroutineScope.launch {
                // This needs a non-empty list with datetimes; the first event's gap to itself is
                // zero, so it is delivered without waiting.
                var lastEventTime = events[0].datetime!!
                for (event in events) {
                    val delay = event.datetime!!.secondsSince(lastEventTime)
                    val duration = delay.seconds
                    // speed is read for each event, so a change made by the listener affects the
                    // next wait; a 4 s gap at speed 0.5 waits 2 s.
                    val scaled = duration * speed
                    lastEventTime = event.datetime!!
                    delay(scaled)
                    if (!isActive) break
                    // Iterating over a copy lets a listener add or remove listeners during
                    // delivery without a ConcurrentModificationException.
                    listeners.toList().forEach { it.onEvent(event) }
                }
            }.apply {
                // The handlers run when the job completes, normally or by cancellation, with the
                // cause or null; only handlers added before this start are attached.
                cancelHandlers.forEach {
                    this.invokeOnCompletion(it)
                }
            }
        }

        override fun addListener(listener: ParsedConfig.Listener) {
            this.listeners.add(listener)
        }

        override fun removeListener(listener: ParsedConfig.Listener) {
            this.listeners.remove(listener)
        }

        fun addCancelHandler(handler: (cause: Throwable?) -> Unit) {
            this.cancelHandlers.add(handler)
        }
    }
}
