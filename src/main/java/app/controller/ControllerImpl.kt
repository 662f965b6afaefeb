/*
 * Runs the trip lifecycle for a logged-in user: check-in, tracking, automatic or manual check-out,
 * and resuming after restart. checkIn validates the token, the device location settings and the
 * chosen stop against the tracking GIS data, sends the check-in and its confirmation, stores the
 * trip in tripStore, and then calls attachTrip to start tracking and build the two supervisors.
 * Tracking events come back through onEvent, which feeds TripNotifier and uploads bundles built by
 * RouteRequester. TripNotifier results can post notifications and call performCheckOut, which
 * uploads the last bundle, sends the check-out and calls teardown. Results reach listeners through
 * notifyDelegates, and the tripStore flags stop a second check-in or check-out from starting while
 * one is still running.
 */
package app.controller

import app.checkin.AttributeListRequest
import app.checkin.CheckInConfirmedPayload
import app.checkin.CheckInPayload
import app.checkin.CheckInResponse
import app.checkin.CheckOutPayload
import app.checkin.CheckOutPayload.CheckOutType
import app.checkin.CommonOption
import app.checkin.CheckOutPayload.JourneyPlanner
import app.checkin.CheckOutResult
import app.checkin.MyTicketsRequest
import app.checkin.OrderWindowPayload
import app.checkin.TicketDetailsRequest
import app.config.Configuration
import app.config.providers.CompositeConfigProvider
import app.controller.Controller.Delegate
import app.device.DateTime
import app.device.Environment
import app.device.PerfTimer
import app.http.HttpClient
import app.logging.LoggerFactory
import app.mapping.CiBoDelegate
import app.mapping.RouteException
import app.mapping.RouteRequester
import app.mapping.getNearbyStops
import app.mapping.toOutcome
import app.mapping.toTrip
import app.mapping.toStop
import app.mapping.fromResponse
import app.payment3.CiBoTicketDetails
import app.messages2.CheckAction
import app.messages2.Messages
import app.notifications.NotificationPoster
import app.alnebex.TripNotifier
import app.token.AccessToken
import app.tracking.Bundle2
import app.tracking.Event
import app.tracking.ParsedConfig
import app.tracking.TrackingConfiguration
import app.tracking.TrackingStorage
import app.velvadex.CheckOutRule
import app.geo.Coordinate
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.belteria.common.util.LocationPermissions
import net.belteria.common.util.isGpsEnabled
import net.belteria.common.util.requestNotificationPermission
import java.util.LinkedHashSet

/**
 * The optional callback becomes the first registered delegate. trackingInitFn runs at most once,
 * through the lazy tracker2, to turn the tracking configuration into the ParsedConfig that owns
 * GIS data and tracking.
 */
class ControllerImpl(
    config: Configuration,
    callback: Delegate?,
    private val context: Environment,
    private val trackingInitFn: (TrackingConfiguration) -> ParsedConfig,
    private val logFilePath: String,
) :
    Controller, ParsedConfig.Listener {
    /**
     * Per-trip event storage keyed by ticket id. attachTrip or resumeCurrentTrip creates it, and
     * teardown deletes its files and sets it back to null, so it is null between trips.
     */
    private var tracker: TrackingStorage? = null
    /**
     * Receives every tracking event and reports check-out rule results through the callback built
     * in startSupervisor. It is null until startSupervisor runs and again after teardown.
     */
    private var tripSupervisor: TripNotifier? = null
    /**
     * Builds tracking bundle requests for the current trip. It is paused around uploads and before
     * a check-out so no bundle is built while one is in flight.
     */
    private var stopSupervisor: RouteRequester? = null

    /**
     * Replaced by rebuildConfig on check-in, resume and teardown. authStore, tripStore and
     * apiClient below are initialised from the constructor parameter, not from this property, so
     * they never receive a rebuilt Configuration.
     */
    private var config = config
    /**
     * Keeps registration order for notifications and ignores a second registration of the same
     * delegate.
     */
    private val delegates: MutableSet<Delegate> = LinkedHashSet()
    private val authStore = AuthTokenStore(config, context)
    private val tripStore = CurrentTripStore(config, context)
    /**
     * MainScope dispatches on the main thread, so every launched block and every callback invoked
     * from one runs there.
     */
    private val scope = MainScope()
    /**
     * trackingInitFn runs on the first .value access and uses the config current at that moment.
     * The ParsedConfig is then cached for the controller's lifetime, so a later rebuildConfig does
     * not change it.
     */
    private val tracker2 = lazy { trackingInitFn(this.config.trackingConfiguration) }
    private val logger = LoggerFactory.getLogger("CiBo")
    private val apiClient = HttpClient(config, context)

    /**
     * Translations are loaded before any delegate can be notified.
     */
    init {
        Messages.loadTranslations(config.i18nSource)
        callback?.let { delegates += it }
    }

    /**
     * CiBoDelegate is called first and outside the try, so an exception it throws stops the call.
     * The registered delegates are then called on a copy of the set, so a delegate may add or
     * remove delegates during its callback. A failing delegate is logged and the rest are still
     * called.
     */
    private fun notifyDelegates(message: String? = null, callback: Delegate.() -> Unit) {
        message?.let { logger.info { it } }

        callback(CiBoDelegate)
        delegates.toSet().forEach {
            try {
                callback(it)
            } catch (t: Throwable) {
                logger.error(t) { "Delegate $it failed" }
            }
        }
    }

    /**
     * Returns the raw token string. It throws RouteException with UserNotLoggedIn when no token is
     * stored and with AccessTokenExpired when authStore reports it invalid. Callers either catch
     * this to report to a callback or delegate, or let runCatching swallow it.
     */
    private fun requireAccessToken(): String {
        logger.debug { "LogCheckAccessToken" }

        val token = authStore.getToken() ?: run {
            logger.info { "LogUserNotLoggedIn" }
            throw RouteException(Error(ErrorCode.UserNotLoggedIn))
        }

        if (!authStore.isValid()) {
            logger.info { "LogAccessTokenExpired" }
            throw RouteException(Error(ErrorCode.AccessTokenExpired))
        }

        return token.token
    }

    /**
     * Same contract as requireAccessToken. checkIn uses it and converts the thrown RouteException
     * into onCheckInFailed.
     */
    private fun getFreshAccessToken(): String {
        logger.debug { "LogCheckAccessTokenForCheckIn" }

        // shortcut
        val token = requireAccessToken()

        // Re-check the token validity before a check-in
        if (!authStore.isValid()) {
            logger.info { "LogAccessTokenExpired2" }
            throw RouteException(Error(ErrorCode.AccessTokenExpired))
        }

        return token
    }

    /**
     * Matches a user-chosen stop to a GIS stop and returns its tracking StopInfo. Three failures
     * each throw RouteException with the CheckIn action: the stop has no coordinate, no nearby GIS
     * stop matches, or the match lies outside config.areaOfValidity. Used by checkIn and by
     * canCheckIn, which only tests for success.
     */
    private fun findCheckInStop(stop: Stop): Event.StopInfo {
        val coord = stop.latLng
        val id = stop.globalId

        if (coord == null) {
            logger.warn("CheckIn") { "Stop has no coordinate: $stop" }
            throw RouteException(Error(ErrorCode.StopNotMatchingCoordinate, action = CheckAction.CheckIn))
        }

        // Queries the GIS provider around the coordinate with radius 1000.0 and takes the first
        // stop, in provider order, whose own id equals globalId or that has an area with that id.
        // A globalId naming an area therefore also matches.
        val found = tracker2.value.gisProvider.stopAreas.findNearbyByLocation(coord, 1000.0).stops.firstOrNull { stop ->
            stop.id == id || stop.areas.any { it.id == id }
        }

        val event = found?.fromResponse() ?: run {
            logger.warn("CheckIn") { "No stop found for $stop at $coord" }
            throw RouteException(Error(ErrorCode.StopNotMatchingCoordinate, action = CheckAction.CheckIn))
        }

        if (!config.areaOfValidity.matchesStop(event)) {
            // Falls back to the ids when the names are missing, so the log line always has
            // something to show.
            val name = event.name ?: event.stopId
            val place = event.parentName ?: event.parentId
            logger.warn("CheckIn") { "Stop $name, $place is not part of the traffic network" }
            throw RouteException(Error(ErrorCode.InvalidTrafficNetwork, action = CheckAction.CheckIn))
        }

        return event
    }

    /**
     * Wraps a location-related error code with the CheckIn action for onCheckInFailed.
     */
    private fun createStopError(code: ErrorCode): Error {
        return Error(code, action = CheckAction.CheckIn)
    }

    /**
     * Called by ParsedConfig while this controller is a listener; attachTrip adds it and
     * detachTracking and teardown remove it. The supervisor sees each event even without a stored
     * trip, but bundles are built and uploaded only while a trip is stored, and nothing is sent
     * when buildRequest returns null.
     */
    override fun onEvent(event: Event) {
        logger.debug { "LogTrackingEvent" }

        // Notify supervisor
        tripSupervisor?.onEvent(event)

        // stop here if there is no active trip
        if (!isCheckedIn()) {
            return
        }

        // Send the collected tracking data to the server
        val req = stopSupervisor?.buildRequest(context = context)

        if (req != null) {
            sendTrackingBundle(req)
        }
    }

    /**
     * The config is rebuilt with the check-in's common options before anything else. After the
     * token check, tripStore's check-in flag is set synchronously, so a second call made while the
     * coroutine runs returns at the guard below without notifying anyone. The flag is cleared only
     * in invokeOnCompletion.
     */
    override fun checkIn(withData: CheckInData) {
        logger.verbose { "LogCheckIn($withData)" }

        rebuildConfig(withData)

        // Shortcut to the token, can't check-in if this fails
        val token = try {
            // A token failure is reported through onCheckInFailed before the check-in flag is set,
            // so nothing needs clearing.
            getFreshAccessToken()
        } catch (e: RouteException) {
            notifyDelegates { onCheckInFailed(e.error) }
            return
        }

        // Safety check against accidental concurrent check-in
        if (tripStore.isCheckedIn()) {
            logger.info { "LogCheckInCancelled" }
            return
        }

        // Flag the active check-in
        tripStore.setCheckedIn(true)

        // Log the elapsed time for the checkin
        val perfHandle = PerfTimer.start("net.belteria.cibo.checkin")

        // Permission, GPS and precise-location checks run in this order, and the first failure
        // ends the coroutine with its own error. Every exit, including the later network failures,
        // goes through invokeOnCompletion, which clears the flag.
        scope.launch(block = {
            if (!LocationPermissions.hasPermission(context, LocationPermissions.PermissionLevel.WHEN_IN_USE)) {
                val error = createStopError(ErrorCode.MissingLocationPermission)
                notifyDelegates(message = "CheckIn requires location authorization status 'When in use'.") {
                    onCheckInFailed(error)
                }
                return@launch
            }

            if (!isGpsEnabled(context)) {
                val error = createStopError(ErrorCode.LocationServicesDisabled)
                notifyDelegates(message = "CheckIn requires location services enabled.") {
                    onCheckInFailed(error)
                }
                return@launch
            }

            if (LocationPermissions.isApproximateOnly(context)) {
                val error = createStopError(ErrorCode.ReducedAccuracyLocations)
                notifyDelegates(message = "CheckIn requires precise locations.") {
                    onCheckInFailed(error)
                }
                return@launch
            }

            LocationPermissions.requestNotificationPermission(context.context)

            val stop = try {
                // Errors from stop matching arrive already wrapped with the CheckIn action and are
                // passed to delegates unchanged.
                findCheckInStop(withData.stop)
            } catch (e: RouteException) {
                notifyDelegates { onCheckInFailed(e.error) }
                return@launch
            }

            val nets = buildList {
                // stop_omc and lib_version are always sent. stop_nets is added as JSON only when
                // the matched stop has nets, so the list has two or three entries.
                add(CommonOption(key = "stop_omc", value = stop.omc.toString()))
                add(CommonOption(key = "lib_version", value = "2.4.33"))

                stop.nets?.let {
                    add(CommonOption(key = "stop_nets", value = Json.encodeToString(it)))
                }
            }

            val checkInData = withData.copy(stop = stop.toStop())
            val payload = checkInData.toPayload(nets)

            val resp = sendCheckInRequest(payload, token) ?: return@launch

            val ticket = Ticket.from(resp)

            // A check-in is concluded by a checkInConfirmed message.
            val confirmed = sendCheckInConfirmed(tripId = ticket.id, token = token)

            // Don't continue until the checkin confirmation was successful
            if (!confirmed) return@launch

            val trip = CurrentTrip(
                checkInPayload = payload,
                checkInResponse = resp,
                token = authStore.getToken()?.token,
            )

            tripStore.setCurrentTrip(trip)

            // Return result
            notifyDelegates {
                // Delegates hear of the check-in before tracking starts. attachTrip may still
                // return early if tracking is already running with a supervisor.
                onDidCheckIn(checkInData, ticket)
            }

            // Start tracking the trip
            attachTrip(
                trip = trip,
                event = Event(
                    datetime = DateTime(),
                    action = Event.Action.Start,
                    eventId = ticket.id,
                    location = Event.Location(wgs84 = trip.checkInPayload.coord.firstOrNull(), source = "checkin"),
                    stopInfo = listOf(stop)
                )
            )
        }).invokeOnCompletion {
            // Runs on success, on any early return@launch, on an exception and on cancellation of
            // the scope, so the check-in flag cannot stay set after the coroutine ends.
            tripStore.setCheckedIn(false)
            PerfTimer.stop(perfHandle)
        }
    }

    /**
     * Returns null on success and otherwise the same error given to onLoginFailed. Only a
     * RouteException is caught, so other exceptions from storeCheckIn propagate to the caller.
     */
    override fun checkInWithToken(accessToken: String, expires: Long): Error? {
        logger.debug { "LogSetAccessToken" }

        var error: Error? = null

        try {
            storeCheckIn(accessToken, expires)
            notifyDelegates {
                onDidLogin()
            }
        } catch (e: RouteException) {
            // A profile mismatch against the active check-in's token arrives here, and the stored
            // token is left unchanged in that case.
            logger.error(e) { "LogLoginFailed" }
            notifyDelegates {
                onLoginFailed(e.error)
            }
            error = e.error
        }

        return error
    }

    /**
     * Discards the stored token if there is one and always sends onDidLogout. The stored trip,
     * tracking and supervisors are not touched.
     */
    override fun stopCheckIn() {
        logger.debug { "LogLogout" }

        // Discard the token
        if (authStore.hasToken()) {
            authStore.logout()
        }

        notifyDelegates {
            onDidLogout()
        }
    }

    /**
     * If a check-out was already recorded, it is repeated with the stored stop, type and time, and
     * the stop argument is ignored. Otherwise the given stop is used with SelectedStopList and the
     * current time. force keeps its default of true, so failures always reach delegates.
     */
    override fun checkOut(stop: Stop) {
        logger.verbose { "LogCheckOut($stop)" }

        val trip = tripStore.getCurrentTrip()
        val checkOutData = trip?.checkOutInfo

        if (checkOutData != null) {
            performCheckOut(
                stop = checkOutData.stop,
                checkOutType = checkOutData.type,
                checkOutTime = checkOutData.dateTime,
            )
        } else {
            performCheckOut(
                stop = stop,
                checkOutType = CheckOutType.SelectedStopList,
            )
        }
    }

    /**
     * The callback gets false when no trip is stored or when the server says the entitlement is
     * gone. Otherwise it gets true right after delegates receive onDidCheckIn, before tracking is
     * reattached.
     */
    override fun resumeCurrentTrip(callback: ((Boolean) -> Unit)?) {
        scope.launch {
            val trip = tripStore.getCurrentTrip() ?: run {
                callback?.invoke(false)
                return@launch
            }

            logger.verbose { "LogResumeCurrentTrip" }

            val checkInData = CheckInData.fromPayload(trip.checkInPayload)
            val ticket = trip.ticket

            // Bail out if the server reports the check-in as no longer active,
            // a failing status request does not prevent resuming the trip
            runCatching {
                // Any failure here is swallowed by runCatching: a missing or expired token, a
                // failed request, or the NullPointerException from !! on a missing result. In each
                // of those cases the trip resumes. Only a status that was received and shows no
                // entitlement ends the trip.
                val status = apiClient.checkInStatus(requireAccessToken()).getOrNull()!!
                if (!status.hasEntitlement) {
                    teardown()
                    callback?.invoke(false)
                    return@launch
                }
            }

            // Restores the stored check-in's common options into config, which the supervisors
            // then receive.
            rebuildConfig(checkInData)

            // Notify all delegates about the resumed trip
            notifyDelegates {
                onDidCheckIn(
                    forRequest = checkInData,
                    ticket = ticket,
                )
            }

            callback?.invoke(true)

            // With a check-out pending, tracking is not restarted and no listener is added.
            // Supervisors are rebuilt from the stored events only when no tracker instance exists
            // yet, so a retry of the check-out has a trip context.
            if (trip.checkOutInfo != null) {
                // A check-out is pending

                if (tracker == null) {
                    // Re-create the tracker and supervisors for the ongoing check-out
                    tracker = TrackingStorage(context, ticket.id)
                    // The supervisor is seeded with the events the storage already holds for this
                    // ticket.
                    val events = tracker?.getEvents() ?: emptyList()
                    startSupervisor(events)
                }
            } else {
                attachTrip(
                    trip = trip,
                    event = Event(
                        datetime = DateTime(),
                        action = Event.Action.Resume,
                        eventId = ticket.id,
                    )
                )
            }
        }
    }

    /**
     * Returns the stored ticket unchanged only when it is active for config.toTrip() and no
     * check-out is pending. In any other case it returns a copy carrying config.organization and
     * the pending check-out, if any. For example, an inactive ticket without check-out info comes
     * back as a copy with pendingCheckOut null.
     */
    override fun getActiveTrip(): Ticket? {
        logger.debug { "LogGetActiveTrip" }

        val trip = tripStore.getCurrentTrip() ?: return null

        val ticket = trip.ticket
        val info = trip.checkOutInfo
        val pending = info?.let {
            PendingCheckOut(
                dateTime = it.dateTime,
                stop = it.stop,
            )
        }

        return if (ticket.isActive(config.toTrip()) && pending == null) {
            ticket
        } else {
            ticket.copy(
                trafficNetworkId = config.organization,
                pendingCheckOut = pending,
            )
        }
    }

    /**
     * Rebuilds the request data from the stored check-in payload, or returns null when no trip is
     * stored.
     */
    override fun getTripData(): CheckInData? {
        logger.debug { "LogGetCurrentTicket" }
        tripStore.getCurrentTrip()?.checkInPayload?.let {
            return CheckInData.fromPayload(it)
        }
        return null
    }

    /**
     * Records the user's answer to an alert as a tracking event and forwards the raw codes to the
     * supervisor. Neither step happens for the part whose tracker or supervisor is null.
     */
    override fun notifyUserAction(alertId: Int, userAction: Int) {
        logger.notice { "LogNotifyUserAction($alertId, $userAction)" }

        // Only the continueJourney code gives the 'continue journey' text; any other code counts
        // as check-out. For example, alertId 7 with another code gives "User selected 'check out'
        // (Code 7)".
        val texts = listOf(
            if (userAction == Notification2.UserAction.continueJourney.code) {
                "User selected 'continue journey' (Code "
            } else {
                "User selected 'check out' (Code "
            } + "$alertId)"
        )

        val event2 = Event(
            datetime = DateTime(),
            action = Event.Action.Notification,
            notification = texts,
        )

        tracker?.addEvent(event2)
        tripSupervisor?.onTypeChanged(alertId, userAction)
    }

    /**
     * While a check-out is pending, the only stop offered is the recorded check-out stop.
     * Otherwise nearby stops come from the GIS lookup, and a RouteException yields an empty list
     * with the error rather than null.
     */
    override fun getNearbyStops(callback: (List<Stop>?, Error?) -> Unit) {
        logger.notice { "LogGetNearbyStops" }

        scope.launch {
            val trip = tripStore.getCurrentTrip()
            val stop = trip?.checkOutInfo?.stop
            if (stop != null) {
                callback(listOf(stop), null)
                return@launch
            }

            var error: Error? = null
            var stops = emptyList<Stop>()

            try {
                // Accessing tracker2.value here may be the first access, which runs
                // trackingInitFn.
                stops = getNearbyStops(tracker2.value, config, context)
            } catch (e: RouteException) {
                logger.error(e) { "LogGetNearbyStopsErrorDescription" }
                error = e.error
            }

            callback(stops, error)
        }
    }

    /**
     * Runs the same matching as checkIn without notifying anyone. runCatching turns every thrown
     * error, not only RouteException, into false.
     */
    override fun canCheckIn(stop: Stop): Boolean {
        logger.notice { "LogCheckInAllowed($stop)" }

        return runCatching {
            findCheckInStop(stop)
        }.isSuccess
    }

    /**
     * A missing or expired token is reported synchronously before the method returns; otherwise
     * the callback runs later on the main thread. The error is read by casting the failure to
     * RouteException, the type apiClient results carry in this class.
     */
    override fun getTicketDetails(ticketId: Long, callback: (Ticket2?, Error?) -> Unit) {
        logger.notice { "LogGetTicketDetails($ticketId)" }

        val token = try {
            requireAccessToken()
        } catch (e: RouteException) {
            callback(null, e.error)
            return
        }

        scope.launch {
            val response = apiClient.getTicketDetails(TicketDetailsRequest(ticketId), token)

            // Exactly one of ticket or error is normally set, but ticket can also be null on
            // success when the response holds no ticket.
            val error = if (response.isSuccess) null else (response.exceptionOrNull() as RouteException).error
            val ticket = response.getOrNull()?.ticket?.let { Ticket2.fromResponse(it) }

            callback(ticket, error)
        }
    }

    /**
     * The token is checked before the cache, so a cached list is still refused after logout or
     * expiry.
     */
    override fun getAttributeList(inTicketId: Int, callback: (List<Attribute>?, Error?) -> Unit) {
        logger.notice { "LogGetAttributeList($inTicketId)" }

        val token = try {
            requireAccessToken()
        } catch (e: RouteException) {
            callback(null, e.error)
            return
        }

        // AttributeCache is keyed by ticket id. Only successful non-null lists are stored, so
        // failed requests are retried on the next call.
        val cached = AttributeCache.attributes[inTicketId]
        if (cached != null) {
            callback(cached, null)
            return
        }

        scope.launch {
            val result = apiClient.getAttributeList(AttributeListRequest(inTicketId), token)
            val error = if (result.isSuccess) null else (result.exceptionOrNull() as RouteException).error
            val items = result.getOrNull()?.attributes?.map { Attribute(id = it.id, key = it.key, description = it.description, usage = it.usage) }
            if (items != null) {
                AttributeCache.attributes[inTicketId] = items
            }
            callback(items, error)
        }
    }

    /**
     * Requests order windows for a 30-day span and returns them in ascending start order.
     */
    override fun getOrderWindows(callback: (List<OrderWindow>?, Error?) -> Unit) {
        logger.notice { "LogGetOrderWindows" }

        val token = try {
            requireAccessToken()
        } catch (e: RouteException) {
            callback(null, e.error)
            return
        }

        scope.launch {
            val result = apiClient.getOrderWindows(OrderWindowPayload(days = 30), token)
            val orderWindows = result.getOrNull()?.orderWindows?.map { OrderWindow.fromResponse(it) }?.sortedBy { it.start }
            val error = if (result.isSuccess) null else (result.exceptionOrNull() as RouteException).error

            callback(orderWindows, error)
        }
    }

    /**
     * Paging values and stop ids go to the backend unchanged. The error is taken from the failure,
     * if any, by casting it to RouteException.
     */
    override fun getConnections(
        from: String,
        to: String,
        offset: Int,
        limit: Int,
        callback: (List<Ticket2>?, Error?) -> Unit,
    ) {
        logger.notice { "LogGetConnections($from, $to, $offset, $limit)" }

        val token = try {
            requireAccessToken()
        } catch (e: RouteException) {
            callback(null, e.error)
            return
        }

        scope.launch {
            val result = apiClient.getConnections(
                offset = offset,
                limit = limit,
                fromStopId = from,
                toStopId = to,
                token = token
            )
            val connections = result.getOrNull()?.myTickets?.map { Ticket2.fromResponse(it) }
            val error = result.exceptionOrNull()?.let { (it as RouteException).error }

            callback(connections, error)
        }
    }

    /**
     * Returns the backend's ticket details object as received, with no mapping.
     */
    override fun getTicket(id: Long, callback: (CiBoTicketDetails?, Error?) -> Unit) {
        logger.notice { "LogGetTicket($id)" }

        val token = try {
            requireAccessToken()
        } catch (e: RouteException) {
            callback(null, e.error)
            return
        }

        scope.launch {
            val result = apiClient.getTicket(ticketId = id, token = token)
            val ticket = result.getOrNull()?.ticketDetails
            val error = result.exceptionOrNull()?.let { (it as RouteException).error }

            callback(ticket, error)
        }
    }

    /**
     * offset is sent as the order window id and passed back in the callback, even on failure, so
     * callers can match answers to requests. Tickets are sorted by departure.
     */
    override fun getMyTickets(offset: Long, callback: (List<Ticket2>?, Long, Error?) -> Unit) {
        logger.notice { "LogGetMyTickets($offset)" }

        val token = try {
            requireAccessToken()
        } catch (e: RouteException) {
            callback(null, offset, e.error)
            return
        }

        scope.launch {
            val result = apiClient.getMyTickets(MyTicketsRequest(orderWindowID = offset), token)
            val error = if (result.isSuccess) null else (result.exceptionOrNull() as RouteException).error
            val tickets = result.getOrNull()?.myTickets?.map { Ticket2.fromResponse(it) }?.sortedBy { it.departure }

            callback(tickets, offset, error)
        }
    }

    /**
     * Returns the stored token without checking validity, so an expired token is still returned.
     */
    override fun getAccessToken(): String? {
        logger.debug { "LogGetAccessToken" }

        return authStore.getToken()?.token
    }

    /**
     * Adding a delegate that is already registered has no effect.
     */
    override fun addDelegate(delegate: Delegate) {
        logger.trace("addDelegate:") { "$delegate" }

        delegates += delegate
    }

    override fun removeDelegate(delegate: Delegate) {
        logger.trace("removeDelegate:") { "$delegate" }

        delegates -= delegate
    }

    /**
     * True whenever a trip is stored, including while a check-out is pending. This differs from
     * tripStore.isCheckedIn(), which marks a check-in request still in progress.
     */
    override fun isCheckedIn(): Boolean {
        logger.debug { "LogIsCheckedIn" }

        return tripStore.getCurrentTrip() != null
    }

    /**
     * Returns a copy, so callers cannot change the registered set.
     */
    override fun getDelegates(): Set<Delegate> {
        return delegates.toSet()
    }

    /**
     * Returns the launched check-out Job, or null when the request is rejected before any network
     * call. Failures are reported only when notify is true, that is on the first check-out attempt
     * or when force is set. A repeated non-user check-out from the supervisor therefore fails
     * silently. After a failed request the trip keeps its checkOutInfo, so a later checkOut
     * repeats the same stop, type and time.
     */
    private fun performCheckOut(
        stop: Stop,
        checkOutType: CheckOutType,
        checkOutTime: DateTime = DateTime(),
        notification: Notification2? = null,
        force: Boolean = true
    ): Job? {
        val trip = tripStore.getCurrentTrip()
        val ticket = trip?.ticket
        // Reads the store again rather than using trip, so this reflects the stored check-out
        // state.
        val firstCheckOut = tripStore.getCurrentTrip()?.checkOutInfo == null
        val notify = firstCheckOut || force

        // Without a trip there is nothing to check out, so tracking state is cleared before
        // reporting InternalError.
        if (trip == null || ticket == null) {
            logger.warn("CheckOut") { "No active trip" }
            teardown()

            val error = Error(ErrorCode.InternalError, action = CheckAction.CheckOut)

            if (notify) {
                notifyDelegates {
                    onCheckOutFailed(error)
                }
            }

            return null
        }

        // The stop requires a coordinate to find the matching traffic network stop
        val coord = stop.latLng
        if (coord == null) {
            // The cause records the missing coordinate as an InternalError nested inside the
            // StopNotMatchingCoordinate error given to delegates.
            val cause = Error(ErrorCode.InternalError.code, "Stop is missing lat / lon values.")
            val error = Error(ErrorCode.StopNotMatchingCoordinate, CheckAction.CheckOut, cause)

            logger.warn("CheckOut") { "Stop has no coordinate: $stop" }
            if (notify) {
                notifyDelegates {
                    onCheckOutFailed(error)
                }
            }
            return null
        }

        // Find the traffic network stop by its id or by the id of one of its areas
        val ciBoStop = tracker2.value.gisProvider.stopAreas.findNearbyByLocation(coord, 1000.0).stops.firstOrNull { candidate ->
            candidate.id == stop.globalId || candidate.areas.any { it.id == stop.globalId }
        }?.fromResponse() ?: run {
            // Uses the same match rule as findCheckInStop, but the error carries the CheckOut
            // action.
            logger.warn("CheckOut") { "No stop found for $stop at $coord" }

            val error = Error(ErrorCode.StopNotMatchingCoordinate, action = CheckAction.CheckOut)
            if (notify) {
                notifyDelegates {
                    onCheckOutFailed(error)
                }
            }
            return null
        }

        val accessToken = try {
            requireAccessToken()
        } catch (e: RouteException) {
            if (notify) {
                notifyDelegates {
                    onCheckOutFailed(e.error)
                }
            }
            return null
        }

        // Safety check against concurrent check-outs
        if (tripStore.isCheckedOut()) {
            logger.info { "LogCheckOutCancelled" }
            return null
        }
        tripStore.setCheckedOut(true)

        // Preserve the original check-out data when the check-out is repeated
        if (trip.checkOutInfo == null) {
            // Uses the notification passed by the supervisor or builds a CheckOutStarted one. It
            // is marked forced when the check-out type isBeOut.
            val alert = notification ?: Notification2.create(
                code = NotificationType.CheckOutStarted,
                isForcedCheckOut = checkOutType.isBeOut,
                stop = stop,
            )
            val updated = trip.copy(
                checkOutInfo = CheckOutInfo(
                    type = checkOutType,
                    dateTime = checkOutTime,
                    stop = stop,
                    notification = alert
                )
            )

            // The pending check-out is persisted and given to the supervisor before the network
            // call, so a crash or failure leaves it recorded for the retry paths in checkOut and
            // resumeCurrentTrip.
            tripStore.setCurrentTrip(updated)
            tripSupervisor?.trip = updated
        }

        // Prefers the parent stop's name and id and falls back to the stop's own, then to an empty
        // string. The matched stop's coordinate must be non-null here.
        val resource = CheckOutPayload(
            stop = ciBoStop.parentName ?: ciBoStop.name ?: "",
            stopId = ciBoStop.parentId ?: ciBoStop.stopId ?: "",
            coord = listOf(ciBoStop.coordinate!!),
            tripId = ticket.id,
            checkOutDate = checkOutTime,
            checkOutType = checkOutType,
            journeyPlanner = JourneyPlanner.JourneyPlannerResult,
            commonOptions = buildList {
                add(CommonOption(key = "lib_version", value = "2.4.33"))
                add(CommonOption(key = "stop_omc", value = ciBoStop.omc.toString()))
                ciBoStop.nets?.let {
                    add(CommonOption(key = "stop_nets", value = Json.encodeToString(it)))
                }
            },
        )

        // Records a manual-selection outcome only on the first attempt. Outcomes for other types
        // are added by the supervisor callback in startSupervisor.
        if (trip.checkOutInfo == null && resource.checkOutType == CheckOutType.SelectedStopList) {
            tracker?.addCheckOutInfo(
                info = Bundle2.CheckOutInfo(
                    datetime = DateTime(),
                    checkOutType = resource.checkOutType.code,
                    action = Bundle2.CheckOutInfo.CheckOutAction.CheckOut,
                )
            )
        }

        // Log the elapsed time for the check-out
        val perfHandle = PerfTimer.start("net.belteria.cibo.checkout")

        // Add the check-out stop even if no geofence was triggered earlier
        tracker?.addEvent(
            Event(
                datetime = DateTime(),
                action = Event.Action.Stop,
                location = Event.Location(wgs84 = ciBoStop.coordinate, source = "checkout"),
                stopInfo = listOf(ciBoStop),
            )
        )

        // Collect the remaining tracking data before the tracking is detached
        val request = stopSupervisor?.buildRequest(context = context, force = true)

        // The final request is built before detaching, so it includes the stop event above.
        // Detaching stops onEvent, but ParsedConfig tracking keeps running until teardown stops
        // it.
        detachTracking()

        // An error from the final bundle upload is ignored, and the check-out is sent in any case.
        val job = scope.launch(block = {
            request?.let { sendTrackingBundleRequest(it, accessToken) }

            val result = apiClient.checkOut(resource, accessToken)
            if (result.isSuccess) {
                // Teardown runs before the delegates are told, so inside onDidCheckOut
                // isCheckedIn() is already false. checkInData is taken from the captured trip for
                // the same reason.
                teardown()
                // The backend's result and the check-in go to the delegates, as CheckOutJob shows.
                val checkOutData = CheckOutData.create(result.getOrNull()!!, ticket.id, checkOutType)
                val checkInData = CheckInData.fromPayload(trip.checkInPayload)
                notifyDelegates {
                    onDidCheckOut(checkOutData, checkInData)
                }
            } else if (notify) {
                // On failure the trip, its checkOutInfo and the detached state all remain, so
                // tracking is not reattached.
                val error = (result.exceptionOrNull() as RouteException).error
                notifyDelegates {
                    onCheckOutFailed(error)
                }
            }
        })
        // Runs on success, failure and cancellation alike, so the check-out flag is always
        // released once the Job ends.
        job.invokeOnCompletion {
            tripStore.setCheckedOut(false)
            PerfTimer.stop(perfHandle)
        }

        return job
    }

    /**
     * The profiles are compared only when an active trip holds a token and both tokens decode. If
     * either fails to decode, the new token is accepted. The token is stored only when no
     * exception is thrown above.
     */
    private fun storeCheckIn(token: String, expires: Long) {
        logger.debug { "LogStoreAccessToken" }

        // A new token must belong to the same profile as the token of the active check-in
        val storedToken = tripStore.getCurrentTrip()?.token
        if (storedToken != null) {
            val currentProfile = runCatching { AccessToken.decode(storedToken) }.getOrNull()
            val newProfile = runCatching { AccessToken.decode(token) }.getOrNull()

            if (currentProfile != null && newProfile != null && currentProfile.payload.profileId != newProfile.payload.profileId) {
                throw RouteException(Error(ErrorCode.NonMatchingProfileIdForActiveCheckIn))
            }
        }

        // Store the token, now.
        authStore.login(accessToken = token, validity = expires)
    }

    /**
     * Stops event delivery to this controller and unregisters the per-trip storage from
     * ParsedConfig. Calling it first initialises tracker2 if needed.
     */
    private fun detachTracking() {
        logger.notice { "LogDetachTracking" }

        tracker2.value.removeListener(this)

        tracker?.unregister(tracker2.value)
    }

    /**
     * Returns true only when the backend accepts the message. A failed confirmation triggers one
     * cancellation call, which cannot recurse further because cancelled is then true, and
     * delegates receive the original confirmation error, not the cancellation result. The trip is
     * never stored on false.
     */
    private suspend fun sendCheckInConfirmed(tripId: String, token: String, cancelled: Boolean = false): Boolean {
        logger.debug { "LogSendCheckInConfirmed" }

        val payload = CheckInConfirmedPayload(tripId = tripId, cancellation = cancelled)
        val result = apiClient.confirmCheckIn(payload, token)

        if (result.isSuccess) {
            if (cancelled) {
                logger.notice { "LogCheckInCancelled" }
            }
            return true
        }

        // Error handling
        val err = (result.exceptionOrNull() as RouteException).error

        if (cancelled) {
            logger.warn(err.message) { "LogCancelCheckInFailed" }
            return false
        }

        // Cancel the check-in after a failed confirmation and notify the delegates
        sendCheckInConfirmed(tripId = tripId, token = token, cancelled = true)

        notifyDelegates(message = "CheckInConfirmed failed! $err") {
            onCheckInFailed(err)
        }
        return false
    }

    /**
     * Needs a stored trip and a tracker and silently does nothing without either. The local
     * tracker is captured by the callback below, so the callback keeps writing to this instance
     * even if the field is later replaced or nulled.
     */
    private fun startSupervisor(events: List<Event>) {
        logger.debug { "LogStartSupervisor" }

        val trip = tripStore.getCurrentTrip()

        // Can't create any supervisor without a currentTrip!
        if (trip == null) {
            logger.warn("StartSupervisor") { "No current trip" }
            return
        }

        // Supervisors require a tracker
        val tracker = tracker ?: run {
            logger.warn("StartSupervisor") { "No tracker" }
            return
        }

        // Traffic network trips
        stopSupervisor = RouteRequester(
            config = config,
            dataVersion = tracker2.value.gisProvider.dataVersion,
            currentTrip = trip,
            bundleBuilder = tracker,
        )

        // The lambda is the rule result callback. It is called with the evaluated rule result and
        // the stop it refers to.
        tripSupervisor = TripNotifier(
            trip = trip,
            config = config,
            locator = context,
            events = events,
        ) { result, stop ->
            logger.notice { "LogSupervisorResult($result, $stop)" }

            // Evaluated for each result. Once a check-out is pending, outcomes are no longer
            // recorded and no notification is posted, but the event is still logged.
            val isCheckingOut = tripStore.getCurrentTrip()?.checkOutInfo != null
            if (!isCheckingOut) {
                tracker.addCheckOutInfo(Bundle2.CheckOutInfo.toOutcome(result))
            }

            val alert = result.notification ?: return@TripNotifier

            if (!isCheckingOut) {
                // Posting failures are swallowed so a notification problem cannot stop the
                // check-out below.
                runCatching {
                    NotificationPoster(context, getDelegates()).postNotification(alert.copy(stop = stop))
                }
            }

            // Pausing before the check-out means no further bundle is built while the final one is
            // collected.
            if (alert.shouldCheckOut) {
                stopSupervisor?.pause()
            }

            tracker.addEvent(
                Event(
                    datetime = DateTime(),
                    action = Event.Action.Notification,
                    notification = listOf(alert.text),
                )
            )

            if (alert.shouldCheckOut) {
                // force is set to result.isUserAction, so a retried automatic check-out reports
                // failures only when a user action caused it.
                performCheckOut(stop, result.checkOutType, result.checkOutDateTime ?: DateTime(), result.notification, result.isUserAction)
            }
        }
    }

    /**
     * If tracking already runs and a supervisor exists, only the permissions are rechecked and the
     * current trip keeps its tracker. Otherwise a fresh storage is registered, this controller
     * becomes a listener, tracking starts with the given event, and the supervisors are rebuilt.
     */
    private fun attachTrip(trip: CurrentTrip, event: Event) {
        logger.debug { "LogAttachTrip" }

        val oldSupervisor = tripSupervisor
        val tracker = tracker2.value

        if (tracker.isRunning && oldSupervisor != null) {
            logger.debug { "LogDuplicateCheckIn" }
            oldSupervisor.checkPermissions()
            return
        }

        // Re-create the tracker
        val newTracker = TrackingStorage(context, trip.ticket.id)

        // this.tracker is assigned before startSupervisor because that method reads the field.
        newTracker.register(tracker)
        this.tracker = newTracker
        tracker.addListener(this)

        // The supervisor gets the storage's existing events followed by the start or resume event.
        val events = (this.tracker?.getEvents() ?: emptyList()) + event

        // Start tracking again
        tracker.start(event)

        // Create NEW supervisor
        startSupervisor(events)
    }

    /**
     * Stops uploads first, then event delivery, tracking and rule evaluation, then clears the
     * stored trip and the check-out flag. Finally it deletes the per-trip files and drops the
     * check-in options from config. Any of the nullable parts may already be absent.
     */
    private fun teardown() {
        logger.notice { "LogTeardown" }

        // Stop supervisor immediately
        stopSupervisor?.pause()
        tracker2.value.removeListener(this)

        // Try to stop the traffic network tracking
        if (tracker2.value.isRunning) {
            tracker2.value.stop()
        }

        // Stop the supervisor (if any)
        tripSupervisor?.stop()
        tripSupervisor = null

        // Nullify trip
        tripStore.setCurrentTrip(null)
        // Clearing this flag here means a check-out whose Job is still running no longer blocks a
        // new one.
        tripStore.setCheckedOut(false)

        // Reset tracker instance
        tracker?.unregister(tracker2.value)
        // The storage is unregistered before its files are deleted, so ParsedConfig does not write
        // to removed files.
        tracker?.deleteFiles()
        tracker = null

        // Disable supervisor
        stopSupervisor = null

        // Remove the options of the check-in from the config
        rebuildConfig(null)
    }

    /**
     * Only organization, client and baseUrl are carried over, and commonOptions are replaced,
     * becoming empty when null is passed. tracker2 keeps the tracking configuration from its first
     * access.
     */
    private fun rebuildConfig(checkInData: CheckInData?) {
        val provider = CompositeConfigProvider()
        config = provider.createConfiguration(
            organization = config.organization,
            client = config.client,
            url = config.baseUrl,
            commonOptions = checkInData?.commonOptions ?: emptyList()
        )
    }

    /**
     * Returns the response, or null after notifying onCheckInFailed. A backend error with code
     * -1064 is reported as InvalidTrafficNetwork with the original error as its inner error; any
     * other error is passed through.
     */
    private suspend fun sendCheckInRequest(payload: CheckInPayload, token: String): CheckInResponse? {
        logger.debug { "LogSendCheckInRequest" }

        val result = apiClient.checkIn(payload, token)
        val error = if (result.isSuccess) null else (result.exceptionOrNull() as RouteException).error

        if (error != null) {
            val error2 = if (error.code == -1064) {
                Error(ErrorCode.InvalidTrafficNetwork, action = CheckAction.CheckIn, inner = error)
            } else error

            notifyDelegates(message = "CheckIn failed! $error2") {
                onCheckInFailed(error2)
            }
            return null
        }

        return result.getOrNull()
    }

    /**
     * The supervisor is paused during the upload and resumed afterwards, whether it succeeds or
     * not. On success the last-sent marker is saved in the tracker. On failure lastLocation is
     * moved 300 seconds ahead, and the error is returned.
     */
    private suspend fun sendTrackingBundleRequest(request: Pair<Bundle2, TrackingStorage.LastSentInfo>, token: String): Error? {
        logger.debug { "LogSendTrackingBundleRequest" }

        stopSupervisor?.pause()

        val result = apiClient.postTrackingBundle(bundle = request.first, token = token)

        stopSupervisor?.resume()

        if (result.isSuccess) {
            tracker?.setLastSentInfo(request.second)
            return null
        }

        val error = (result.exceptionOrNull() as RouteException).error

        // Retry in five minutes
        stopSupervisor?.lastLocation = DateTime().plusSeconds(300)

        return error
    }

    /**
     * Without a stored token nothing is sent and the supervisor is not paused. Token validity is
     * not checked here, and sendTrackingBundleRequest pauses again and resumes the supervisor when
     * the upload ends.
     */
    private fun sendTrackingBundle(request: Pair<Bundle2, TrackingStorage.LastSentInfo>) {
        logger.debug { "LogSendTrackingBundle" }

        // Shortcut for token
        val token = authStore.getToken() ?: return

        // Pause supervisor before entering async block
        stopSupervisor?.pause()

        // Perf handle
        val perfHandle = PerfTimer.start("net.belteria.cibo.sendTrackingBundle")

        scope.launch(block = {
            sendTrackingBundleRequest(request = request, token = token.token)
        }).invokeOnCompletion {
            PerfTimer.stop(perfHandle)
        }
    }


    /**
     * Fixed texts returned by the message objects below.
     */
    companion object {
        private const val LOGIN_FAILED = "Login failed"
        private const val ALREADY_TRACKING = "already tracking"
        private const val CURRENT_TRIP_NOT_SET = "storage.currentTrip is not set!"
        private const val CURRENT_TICKET_NOT_FOUND = "current ticket not found"
        private const val BUNDLE_BUILDER_NOT_INITIALIZED = "BundleBuilder is not initialized!"
    }

    /**
     * These () -> Any classes and objects produce log texts lazily when invoked, in the same form
     * as the logger's lambdas.
     */
    class GetTicketDetailsDescription(private val ticketId: Long) : () -> Any {
        override fun invoke(): Any = "getTicketDetails(" + ticketId + ")"
    }

    private object SendTrackingBundleDescription : () -> Any {
        override fun invoke(): Any = "sendTrackingBundleRequest(infos:,accessToken:)"
    }

    private object GetNearbyStopsErrorDescription : () -> Any {
        override fun invoke(): Any = "getNearbyStops(callback:) Error"
    }

    object GetNearbyStopsDescription : () -> Any {
        override fun invoke(): Any = "getNearbyStops(callback:)"
    }

    object SetAccessTokenDescription : () -> Any {
        override fun invoke(): Any = "setAccessToken()"
    }

    /**
     * Builds its text from the rule result's notification and the stop at call time.
     */
    private class ReceivedNotificationMessage(private val result: CheckOutRule.Result, private val stop: Stop) : () -> Any {
        override fun invoke(): Any = "Received notification: ${result.notification}. stop = $stop"
    }

    class CheckOutDescription(private val stop: Stop) : () -> Any {
        override fun invoke(): Any = "checkOut($stop)"
    }

    private object BundleBuilderMissingMessage : () -> Any {
        override fun invoke(): Any = BUNDLE_BUILDER_NOT_INITIALIZED
    }

    object GetOrderWindowsDescription : () -> Any {
        override fun invoke(): Any = "getOrderWindows()"
    }

    private object CurrentTripMissingMessage : () -> Any {
        override fun invoke(): Any = CURRENT_TRIP_NOT_SET
    }

    private class CurrentTicketNotFoundMessage : () -> Any {
        override fun invoke(): Any {
            return CURRENT_TICKET_NOT_FOUND
        }
    }

    class CheckInAllowedDescription(private val stop: Stop) : () -> Any {
        override fun invoke(): Any = "isCheckInAllowedAtStop($stop)"
    }

    /**
     * Unlike the other request methods, the token is checked inside the coroutine, so even a login
     * error reaches the callback asynchronously.
     */
    fun getMyTickets(
        maxResults: Int,
        page: Int,
        state: String,
        from: String,
        to: String,
        callback: (tickets: List<Ticket2>?, error: Error?) -> Unit
    ) {
        scope.launch {
            // Non-positive paging values are left out of the request
            val resultPage = page.takeIf { it > 0 }
            val resultItemsPerPage = maxResults.takeIf { it > 0 }
            val request = MyTicketsRequest(from = from, to = to, maxNumber = resultItemsPerPage, index = resultPage)
            val token = try {
                requireAccessToken()
            } catch (e: RouteException) {
                callback(null, e.error)
                return@launch
            }
            val response = apiClient.getMyTickets(request, token)
            val error: Error? =
                if (response.isSuccess) null
                else (response.exceptionOrNull() as RouteException).error
            val tickets = response.getOrNull()?.myTickets?.map { Ticket2.fromResponse(it) }?.sortedBy { it.departure }
            callback(tickets, error)
        }
    }

    private object LoginInternalDescription : () -> Any {
        override fun invoke(): Any = "loginInternal(accessToken:,expiresIn:)"
    }

    /**
     * Reads the name and global id through the Stop getters when invoked.
     */
    class StopVerificationMessage(private val stop: Stop) : () -> Any {
        override fun invoke(): Any = """Can not verify stop '${stop.getName()}' (${stop.getGlobalId()}) because no coordinates have been specified"""
    }

    private class IsCheckedInDescription : () -> Any {
        override fun invoke(): Any = "isCheckedIn()"
    }

    private object LoginFailedMessage : () -> Any {
        override fun invoke(): Any = LOGIN_FAILED
    }

    private object StartSupervisorDescription : () -> Any {
        override fun invoke(): Any = "startSupervisor()"
    }

    private class AlreadyTrackingMessage : () -> Any {
        override fun invoke(): Any = ALREADY_TRACKING
    }

    class HandleNotificationActionDescription(private val notificationId: Int, private val actionId: Int) : () -> Any {
        override fun invoke(): Any = "handleNotificationAction($notificationId, $actionId)"
    }

    private object PauseTrackingDescription : () -> Any {
        override fun invoke(): Any = "pauseTracking()"
    }

    private object StopTrackingDescription : () -> Any {
        override fun invoke(): Any = "stopTracking()"
    }

    private object StartTrackingDescription : () -> Any {
        override fun invoke(): Any = "startTracking()"
    }

    private class RunningCheckOutMessage : () -> Any {
        override fun invoke(): Any = """Detected running checkOut request. Dismissing new checkOut request."""
    }

    private object OnUpdateDescription : () -> Any {
        override fun invoke(): Any = "onUpdate(event:)"
    }

    /**
     * Includes the stop's global id and the coordinate that was searched.
     */
    class StopNotFoundMessage(private val stop: Stop, private val coordinate: Coordinate) : () -> Any {
        override fun invoke(): Any = "Could not find stop ${stop.getGlobalId()} near specified coordinate $coordinate"
    }
}
