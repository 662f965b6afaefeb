/*
 * Runs a navigation session over a journey. Tracking events reach onEvent, are recorded, and are
 * passed to listeners as location or vehicle updates. A behavior set turns each event into a state
 * change, which is applied at once or held in scheduledState until an event's time reaches its
 * notBefore. When behaviors give nothing, a background recalculation may supply states, and these
 * are applied on the main dispatcher. Applying a state replaces journeys (whose first entry is the
 * current journey), notifies listeners and behaviors, may ask the vehicle to stop, and on
 * DestinationReached calls stop, which halts tracking and uploads the recorded events.
 */
package navigation

import app.device.DateTime
import app.http2.client
import app.navigation.EventLog
import app.navigation.LoggingNavigationListener
import app.navigation.buildBundle
import app.navigation.formatCoordinate
import app.navigation.idsMatch
import app.navigation.isVehicleExit
import app.navigation.withStateChangeDistance
import app.tracking.Bundle2
import app.tracking.Event
import app.tracking.Event.Action
import app.tracking.Event.VehicleInfo
import app.tracking.ParsedConfig
import io.ktor.client.plugins.timeout
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import logging.Logger
import model.Journey
import navigation.Action.Type
import navigation.Action.ActionType
import navigation.Action.Type.*
import navigation.NavigationManager.Configuration
import navigation.NavigationManager.NavigationListener
import kotlin.time.Duration.Companion.seconds

/**
 * Construction has side effects: the init block reports the initial state to listeners, registers
 * this object with the tracker and starts tracking.
 */
class NavigationManagerImpl(
    private val configuration: Configuration,
    private val recorder: EventLog,
    private val logger: Logger,
    private val recalculation: Recalculation,
    private val behaviors: BehaviorSet,
    listeners: List<NavigationListener>,
    initialJourney: Journey,
    trackingInitFn: () -> ParsedConfig,
) : NavigationManager, ParsedConfig.Listener {
    /**
     * At most one recalculation runs at a time. checkRecalculation skips while it is active, and
     * applyState and recalcFromCurrentEntry cancel it.
     */
    private var recalcJob: Job? = null
    /**
     * Set by handleVehicleUpdate and read by performVehicleAction. It is null after an empty
     * update or when no vehicle matches the current line.
     */
    private var currentVehicle: VehicleInfo? = null
    /**
     * Latest estimated height from AltitudeUpdate events, handed to withStateChangeDistance for
     * every applied state.
     */
    private var altitude: Double? = null
    /**
     * While set, onEvent checks this pending change first and only asks behaviors about the
     * scheduled table.
     */
    private var scheduledState: StateChange? = null
    private val scope = MainScope()
    /**
     * The logging listener is appended last, so in every forEach it runs after the supplied
     * listeners.
     */
    private val listeners = listeners + LoggingNavigationListener(logger)
    /**
     * Lazy, but first read in init, so trackingInitFn runs once during construction.
     */
    private val tracker by lazy { trackingInitFn() }
    /**
     * Never empty; updateJourneys always puts the chosen current table at index 0.
     */
    private var journeys: List<LookUpTable> = listOf(
        LookUpTable.fromJourney(initialJourney)
    )
    private val currentJourney: LookUpTable get() = journeys.first()

    init {
        val initialState = currentJourney.createStateChange(
            DateTime(),
            currentJourney.current,
        )
        // Each listener call is wrapped in runCatching, so one throwing listener neither stops the
        // others nor the caller; the same pattern is used for every notification here.
        this.listeners.forEach { listener -> runCatching { listener.onResult(initialState) } }
        tracker.addListener(this)
        tracker.start()
    }

    private fun checkRecalculation(event: Event) {
        if (recalcJob?.isActive == true) return

        // The computation runs on Dispatchers.Default, and currentJourney is read there when the
        // job starts.
        recalcJob = scope.launch(Dispatchers.Default) {
            val result = recalculation.recalculate(event, currentJourney)
            // A cancel during recalculation, for example from applyState, discards the result.
            if (!isActive) {
                logger.info { "Recalculation canceled" }; return@launch
            }
            if (result.isEmpty()) return@launch
            // Cancellation is checked again after switching to Main, because it may happen between
            // computing and applying.
            withContext(Dispatchers.Main) {
                if (isActive) applyStates(result.stateChanges, "Recalculation")
                else logger.info { "Recalculation canceled" }
            }
        }
    }

    private fun recalcFromCurrentEntry() {
        // Unlike checkRecalculation, this replaces any running job, and only the first resulting
        // state change is applied.
        recalcJob?.cancel()
        recalcJob = scope.launch(Dispatchers.Default) {
            val result = recalculation.recalculateAtStart(currentJourney)
            if (!isActive) return@launch
            if (result.isEmpty()) return@launch

            withContext(Dispatchers.Main) {
                if (isActive) applyState(result.stateChanges.first(), "Recalculation")
            }
        }
    }

    private fun handleVehicleUpdate(list: List<VehicleInfo>) {
        if (list.isEmpty()) {
            currentVehicle = null
            listeners.forEach { l -> runCatching { l.onRouteUpdate(null, emptyList()) } }
            return
        }
        // Without a line id on the current entry, the update is ignored and currentVehicle keeps
        // its previous value.
        val lineId = currentJourney.current.lineId ?: return
        // find returns the first match or null, so a list without our line clears currentVehicle.
        val vehicle = list.find { it.vehicleId.idsMatch(lineId) }
        currentVehicle = vehicle

        // Each service is serialized to a JSON string; with no matching vehicle the list is empty.
        val routes = vehicle?.connectible?.services.orEmpty().map {
            Json.encodeToString(it)
        }
        listeners.forEach { l -> runCatching { l.onRouteUpdate(lineId, routes) } }
    }

    private fun applyStates(
        list: List<StateChange>,
        reason: String,
    ) {
        // If there is only one state just call applyState
        if (list.size == 1) return applyState(
            stateChange = list.first(),
            reason = reason
        )

        // With several states, the first becomes current and the rest are kept as alternatives.
        // For example, [S1, S2] gives journeys [S1.table, S2.table] and only S1 is reported.
        val stateChanges = list.map { withStateChangeDistance(it, altitude) }
        val tables = stateChanges.map { it.lookUpTable }
        updateJourneys(tables.first(), tables)
        listeners.forEach { listener -> runCatching { listener.onResult(stateChanges.first()) } }
        behaviors.notifyLookUpTableChanged(currentJourney)
        recorder.recordStateChange(stateChanges.first())

        // When isVehicleExit holds for the new current entry, a stop request goes to the vehicle
        // through performAction.
        if (isVehicleExit(lookUpTable = currentJourney, event = currentJourney.current)) {
            performAction(VehicleRequestStop)
        }
        // Reaching the destination ends navigation: listeners get `onStopNavigation`, tracking stops and
        // the bundle is uploaded.
        if (currentJourney.current.state == EventType.DestinationReached) {
            stop()
        }
    }

    private fun applyState(
        stateChange: StateChange,
        reason: String,
    ) {
        // The applied state supersedes any running recalculation.
        recalcJob?.cancel()
        val updated = withStateChangeDistance(stateChange, altitude)
        logger.info { reason }

        recorder.recordStateChange(updated)
        // Compared before updateJourneys replaces the current table, so the old stops are measured
        // against the new ones.
        val sameStops = currentJourney.hasSameStops(updated.lookUpTable)
        updateJourneys(updated.lookUpTable, listOf(updated.lookUpTable))
        listeners.forEach { listener ->
            runCatching { listener.onResult(if (sameStops) updated.copy(datetime = null) else updated) }
        }
        behaviors.notifyLookUpTableChanged(currentJourney)

        if (isVehicleExit(lookUpTable = currentJourney, event = currentJourney.current)) {
            performAction(VehicleRequestStop)
        }
        if (updated.state == EventType.DestinationReached) {
            stop()
        }
    }

    private fun performVehicleAction(type: ActionType) {
        val connectible = currentVehicle?.connectible
        if (connectible == null) {
            val message = "Requested $type but `currentVehicle?.connectible` is null"
            return logger.warn("VehicleAction:") { message }
        }
        logger.debug("VehicleAction:") { "Requesting $type" }

        // Service codes sent to the vehicle
        val serviceCode = when (type) {
            VehicleRequestStop -> 1
            VehicleRequestService -> 2
            VehicleRequestDoorSignal -> 4
            else -> return
        }
        // The callback passes the result and the sent code to every listener's onProgress.
        connectible.connectByCode(serviceCode) { result ->
            logger.debug("VehicleAction:") { "Result: $result" }
            listeners.forEach { l -> runCatching { l.onProgress(result, serviceCode) } }
        }
    }

    /**
     * The current table goes first, then the list with items equal to it removed. For example,
     * current A and list [B, A, C] give [A, B, C].
     */
    private fun updateJourneys(current: LookUpTable, list: List<LookUpTable>) {
        val updated = ArrayList<LookUpTable>(list.size)
        updated.add(current)
        list.forEach { if (it != current) updated.add(it) }
        journeys = updated.toList()
    }

    /**
     * Order: cancel recalculation, notify listeners, stop and detach the tracker, then upload the
     * recorded events.
     */
    override fun stop() {
        recalcJob?.cancel()
        listeners.forEach { listener ->
            runCatching { listener.onStopNavigation() }
        }
        tracker.stop()
        tracker.removeListener(this)
        uploadTrackingBundle()
    }

    override fun performAction(type: ActionType) {
        logger.info { "performAction($type)" }
        val stateChange = when (type) {
            // These actions return early, so applyState is not called here; a recalculation result
            // may apply a state later.
            VehicleLost, RecalculateFromCurrentLocation -> return recalcFromCurrentEntry()
            NextEntry, AlreadyOnVehicle -> {
                // With no next entry the action does nothing.
                val entry = currentJourney.nextEntry ?: return
                currentJourney.createStateChange(DateTime(), entry)
            }

            InitiateTrip, DestinationArrived -> {
                // The state change is created with a null time, unlike NextEntry, which stamps the
                // current DateTime.
                val entry = currentJourney.findNextIndex()
                currentJourney.createStateChange(null, entry)
            }

            Stop -> return stop()
            VehicleRequestStop, VehicleRequestService, VehicleRequestDoorSignal ->
                return performVehicleAction(type)

            else -> return
        }
        applyState(stateChange, "Changing state: user selected '${type.name}'")
    }

    override fun onEvent(event: Event) {
        recorder.addEvent(event)
        when (event.action) {
            Action.LocationUpdate -> {
                // LocationUpdate events must carry a location with wgs84 coordinates, otherwise
                // these !! operators throw.
                val loc = event.location!!
                val coord = loc.wgs84!!
                listeners.forEach { l ->
                    runCatching {
                        // A missing accuracy is passed as -1.
                        l.onLocationUpdate(coord.lat, coord.lon, loc.accuracy ?: -1)
                    }
                }
            }

            Action.VehicleUpdate -> handleVehicleUpdate(event.vehicleInfo.orEmpty())
            Action.AltitudeUpdate -> altitude = event.altitude?.estimatedHeight
            else -> Unit
        }

        val scheduled = scheduledState
        val stateChange: StateChange
        if (scheduled == null) {
            // Every event handled here must have a datetime. A null result from behaviors falls
            // through to checkRecalculation.
            stateChange = behaviors.handleEvent(journeys, event.datetime!!, event)
                // Can not handle event and do recalculation
                ?: return checkRecalculation(event)

            // If there is a scheduled state change, store it and return
            if (stateChange.notBefore != null) {
                val isoTime = stateChange.notBefore.format("HH:mm:ss")
                logger.info { "Received state change ${stateChange.state.code} scheduled at $isoTime" }
                scheduledState = stateChange
                return
            }
        } else {
            // Apply the scheduled state change once its time has been reached
            if (scheduled.notBefore!! <= event.datetime!!) {
                scheduledState = null
                return applyState(scheduled, "Changing state because of scheduled state change")
            }
            // Before the scheduled time, the event is checked against the scheduled table. A
            // result replaces the schedule and is applied; null keeps it waiting.
            stateChange = behaviors.handleLookUpTableEvent(scheduled.lookUpTable, event.datetime!!, event)
                ?: return
            scheduledState = null
        }

        // Builds a readable description of the event for the log reason.
        val updateAction = when (event.action) {
            Action.LocationUpdate -> formatCoordinate(event.location?.wgs84)
            Action.AltitudeUpdate -> "${event.altitude?.estimatedHeight!!} m"
            // Parent id and name are preferred, so two platforms of one parent stop render the
            // same text and distinct collapses them.
            Action.StopFound, Action.StopUpdate, Action.StopLost ->
                event.stopInfo
                    ?.map { "${it.parentId ?: it.stopId} ${it.parentName ?: it.name}" }
                    ?.distinct()
                    ?.joinToString(",")

            else -> ""
        }
        return applyState(stateChange, "Changing state because of ${event.action}: $updateAction")
    }

    override fun getActions(): List<navigation.Action> {
        // Actions come from behaviors for the current journey and are logged by type before being
        // returned.
        val configurations = behaviors.getActions(currentJourney)
        logger.info { "getAvatarActions() -> ${configurations.map { it.type }}" }
        return configurations
    }

    private fun uploadTrackingBundle() {
        val snapshot = recorder.snapshot()
        // Build and upload tracking bundle if the configuration is set
        val bundleUploadConfig = configuration.bundleUpload
        if (bundleUploadConfig == null) {
            logger.info { "Skipped bundle upload. (config = null)" }
            return
        }

        // When buildBundle returns null, nothing is uploaded.
        val bundle = Bundle2.buildBundle(
            events = snapshot.events,
            configuration = bundleUploadConfig
        ) ?: return

        // The upload is fire-and-forget on MainScope with a 60 second request timeout, and
        // failures are only logged.
        scope.launch {
            runCatching {
                client.post(bundleUploadConfig.url) {
                    timeout { requestTimeoutMillis = 60.seconds.inWholeMilliseconds }
                    contentType(ContentType.Application.Json)
                    setBody(bundle)
                }
            }.onFailure { e ->
                logger.error(e) { "Exception while uploading tracking bundle" }
            }
        }
    }
}
