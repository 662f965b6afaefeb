/*
 * ServiceProxy implements Controller by forwarding queries and token calls to the wrapped
 * controller, while check-in, check-out, resume and notification actions go to the controller of a
 * bound ForegroundService. It is a delegate of both the wrapped controller and the service's
 * controller, and passes each event it receives on to its own delegate set. startService binds and
 * starts the service and runs the requested work once the binding exists; stopService detaches,
 * stops and unbinds it after a check-in failure, a check-out or a failed resume. The work is
 * launched on MainScope, the main thread where Android also delivers ServiceConnection callbacks.
 */
package net.belteria.cibo.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.config.Configuration
import app.controller.Attribute
import app.controller.CheckInData
import app.controller.CheckOutData
import app.payment3.CiBoTicketDetails
import app.controller.Controller
import app.controller.Error
import app.controller.Notification2
import app.controller.OrderWindow
import app.controller.Stop
import app.controller.Ticket
import app.controller.Ticket2
import app.device.Environment
import app.logging.LoggerFactory
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import net.belteria.common.util.LocationPermissions
import net.belteria.common.util.requestNotificationPermission
import notification.builder as serviceNotificationBuilder

class ServiceProxy(
    private val controller: Controller,
    private val config: Configuration,
    private val context: Context
) : Controller, Controller.ControllerDelegate {

    private val scope = MainScope()
    private val logger = LoggerFactory.create("Proxy")

    /**
     * Registering here sends the wrapped controller's events (login, logout and the others)
     * through this proxy to its own delegates.
     */
    init {
        controller.addDelegate(this)
    }

    /**
     * A set, so adding the same delegate twice registers it once.
     */
    private val delegates = mutableSetOf<Controller.ControllerDelegate>()
    private val serviceConnection = ProxyServiceConnection()

    override fun getTicketDetails(
        stopId: Long, callback: (stop: Ticket2?, error: app.controller.Error?) -> Unit
    ) {
        controller.getTicketDetails(stopId, callback)

    }

    /**
     * The service is stopped before delegates hear of the failure, so no foreground service is
     * left running without a trip.
     */
    override fun onCheckInFailed(error: app.controller.Error) {
        logger.debug("onCheckInFailed:") { "" }
        stopService()
        callDelegates {
            onCheckInFailed(error)
        }
    }

    override fun checkOut(stop: Stop) {
        logger.debug("checkOut:") { stop.toString() }
        // Does nothing unless the wrapped controller reports a check-in. The check-out runs inside
        // the startService callback, which fires later from onServiceConnected after a fresh bind,
        // or at once if already bound.
        if (!controller.isCheckedIn()) return
        scope.launch {
            startService {
                serviceConnection.service?.controller?.checkOut(stop)
            }
        }
    }

    override fun onDidLogin() {
        logger.debug("onDidLogin:") { ""}
        callDelegates {
            onDidLogin()
        }
    }

    override fun onDisplayNotification(notification: Notification2) {
        logger.debug("onDisplayNotification:") { notification.toString() }
        callDelegates {
            onDisplayNotification(notification)
        }
    }

    override fun onLoginFailed(error: app.controller.Error) {
        logger.debug("onLoginFailed:") { error.toString() }
        callDelegates {
            onLoginFailed(error)
        }
    }

    override fun getAttributeList(
        page: Int, callback: (tickets: List<Attribute>?, error: app.controller.Error?) -> Unit
    ) {
        controller.getAttributeList(page, callback)
    }

    override fun removeDelegate(delegate: Controller.ControllerDelegate) {
        logger.debug("removeDelegate:") { delegate.toString() }
        delegates.remove(delegate)
    }

    override fun isCheckedIn(): Boolean {
        return controller.isCheckedIn()
    }

    override fun getTripData(): CheckInData? {
        return controller.getTripData()
    }

    override fun getConnections(
        from: String,
        to: String,
        offset: Int,
        limit: Int,
        callback: (route: List<Ticket2>?, error: app.controller.Error?) -> Unit
    ) {
        controller.getConnections(from, to, offset, limit, callback)
    }

    override fun getTicket(
        tripId: Long, callback: (details: CiBoTicketDetails?, error: app.controller.Error?) -> Unit
    ) {
        controller.getTicket(tripId, callback)
    }

    override fun getMyTickets(
        tripId: Long,
        callback: (stops: List<Ticket2>?, totalStops: Long, error: app.controller.Error?) -> Unit
    ) {
        controller.getMyTickets(tripId, callback)
    }

    override fun resumeCurrentTrip(callback: ((resumed: Boolean) -> Unit)?) {
        logger.debug("resumeCurrentTrip:") { "" }
        // Reports false through the callback without starting the service; with no callback it
        // just returns.
        if (!controller.isCheckedIn()) return callback?.invoke(false) ?: Unit
        scope.launch {
            startService {
                serviceConnection.service?.controller?.resumeCurrentTrip { result ->
                    if (!result) stopService()
                    callback?.invoke(result)
                }
            }
        }
    }

    override fun notifyUserAction(notificationId: Int, actionId: Int) {
        // Actions on notifications are dropped when no trip is checked in.
        if (!isCheckedIn()) return
        scope.launch {
            startService {
                serviceConnection.service?.controller?.handleNotificationAction(
                    notificationId, actionId
                )
            }
        }
    }

    override fun getNearbyStops(callback: (stops: List<Stop>?, error: app.controller.Error?) -> Unit) {
        logger.debug("getNearbyStops:") { "" }
        // Uses the service's controller while bound, else the wrapped one. The elvis branch is
        // reached only when no service is bound, since the call otherwise yields Unit.
        val service = serviceConnection.service?.controller
        service?.getNearbyStops(callback) ?: controller.getNearbyStops(callback)
    }

    override fun canCheckIn(stop: Stop): Boolean {
        logger.debug("isCheckInAllowedAtStop:") { stop.toString() }
        return controller.canCheckIn(stop)
    }

    override fun stopCheckIn() {
        controller.stopCheckIn()
    }

    override fun addDelegate(delegate: Controller.ControllerDelegate) {
        logger.debug("addDelegate:") { delegate.toString() }
        delegates.add(delegate)
    }

    override fun checkInWithToken(accessToken: String, validUntil: Long): app.controller.Error? {
        logger.debug("setAccessToken:") { "***, $validUntil" }
        return controller.checkInWithToken(accessToken, validUntil)
    }

    override fun getAccessToken(): String? {
        return controller.getAccessToken()
    }

    /**
     * Unlike checkOut, no check-in state is tested; the service is always started first.
     */
    override fun checkIn(withData: CheckInData) {
        logger.debug("checkIn:") { withData.toString() }
        scope.launch {
            startService {
                logger.debug("checkIn:") { "Service started" }
                serviceConnection.service?.controller?.checkIn(withData)
            }
        }
    }

    override fun onDidLogout() {
        logger.debug("onDidLogout:") { ""}
        callDelegates {
            onDidLogout()
        }
    }

    override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket) {
        logger.debug("onDidCheckIn:") { "$forRequest - $ticket" }
        // The ongoing service notification is switched to the checked-in content before delegates
        // are told.
        updateServiceNotification(forRequest, ticket)
        callDelegates {
            onDidCheckIn(forRequest, ticket)
        }
    }

    override fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData) {
        logger.debug("onDidCheckOut:") { ""}
        // A completed check-out ends the foreground service.
        stopService()
        callDelegates {
            onDidCheckOut(data, checkInData)
        }
    }

    override fun getActiveTrip(): Ticket? {
        return controller.getActiveTrip()
    }

    override fun getDelegates(): Set<Controller.ControllerDelegate> {
        // Returns a copy, so callers cannot change the proxy's set.
        return delegates.toSet()
    }

    override fun onCheckOutFailed(error: app.controller.Error) {
        logger.debug("onCheckOutFailed:") { ""}
        // If the trip is still checked in, the service stays up so the trip keeps running;
        // otherwise it is stopped.
        if (!isCheckedIn()) stopService()
        callDelegates {
            onCheckOutFailed(error)
        }
    }

    override fun getOrderWindows(callback: (stops: List<OrderWindow>?, error: app.controller.Error?) -> Unit) {
        return controller.getOrderWindows(callback)
    }

    // Invokes the action on a snapshot of the delegates; a failing delegate does not stop the others.
    private inline fun callDelegates(action: Controller.ControllerDelegate.() -> Unit) {
        logger.debug("callDelegates:") { "" }
        // Iterating a copy lets a delegate add or remove delegates during its callback without
        // disturbing the loop.
        for (delegate in delegates.toSet()) {
            try {
                delegate.action()
            } catch (e: Throwable) {
                logger.error("callDelegates:", e) { delegate.toString() }
            }
        }
    }

    /**
     * Asks for notification and when-in-use location permission, then passes base URL,
     * organization and client to the service as intent extras. The callback gets isNewService true
     * after a new bind, false when a binding already existed.
     */
    private suspend fun startService(callback: (result: StartServiceResult) -> Unit) {
        logger.debug("startService:") { "" }
        LocationPermissions.requestNotificationPermission(context)
        LocationPermissions.requestPermission(Environment(context), LocationPermissions.PermissionLevel.WHEN_IN_USE)
        val serviceIntent = Intent(context, ForegroundService::class.java)
        serviceIntent.putExtra("url", config.baseUrl)
        serviceIntent.putExtra("organization", config.organization)
        serviceIntent.putExtra("client", config.client)
        try {
            // A new bind stores the callback, which runs later in onServiceConnected. While a bind
            // is pending, a second call is chained after the stored callback, so each one runs.
            if (!serviceConnection.isBound) {
                val pending = serviceConnection.callback
                serviceConnection.callback = if (pending == null) callback else { result ->
                    pending(result)
                    callback(result)
                }
                // BIND_AUTO_CREATE creates the service if needed; startForegroundService
                // additionally starts it, so it keeps running apart from the binding.
                context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
                context.startForegroundService(serviceIntent)
            } else {
                // Already bound: the proxy is registered again with the service's controller and
                // the callback runs at once with false.
                serviceConnection.service?.controller?.addDelegate(this)
                callback(StartServiceResult(false))
            }
        } catch (e: Exception) {
            // Any exception from binding or starting is only logged; the callback for this call is
            // not run.
            logger.error("startService:") { "$e" }
        }
    }

    /**
     * Detaches first so the stopping service sends no more events here, then stops it and unbinds
     * only if bound, ignoring unbind errors.
     */
    private fun stopService() {
        logger.debug("stopService:") { "" }
        serviceConnection.service?.controller?.removeDelegate(this)
        serviceConnection.service?.stopService()
        if (serviceConnection.isBound) {
            serviceConnection.isBound = false
            runCatching {
                context.unbindService(serviceConnection)
            }
        }
        // Android does not call onServiceDisconnected on unbind, so the state is cleared here by
        // hand.
        serviceConnection.onServiceDisconnected(null)
    }

    private fun updateServiceNotification(forRequest: CheckInData, ticket: Ticket) {
        logger.debug("updateServiceNotification:") { "" }
        // Does nothing when no service is bound.
        serviceConnection.service?.updateServiceNotification2 { ctx, builder ->
            serviceNotificationBuilder.buildUserCheckedInNotification(ctx, forRequest, ticket, builder)
        }
    }

    data class StartServiceResult(
        val isNewService: Boolean
    )

    inner class ProxyServiceConnection : ServiceConnection {

        /**
         * Set only by onServiceConnected and cleared on disconnect; readable from the proxy.
         */
        var service: ForegroundService? = null
            private set

        /**
         * Chooses in startService between a new bind and reuse of the current one.
         */
        var isBound: Boolean = false

        /**
         * Work waiting for the binding; it is run once and cleared in onServiceConnected.
         */
        var callback: ((result: StartServiceResult) -> Unit)? = null

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            logger.debug("onServiceConnected:") { "" }
            // A binder of another type gives null here; isBound still becomes true and the
            // callback runs, but calls through service then do nothing.
            val service = (binder as? ForegroundService.LocalBinder)?.getService()
            // The service's controller reports only to this proxy.
            service?.controller?.apply {
                // Removes every delegate already on the service's controller, including ones left
                // from earlier proxies.
                getDelegates().forEach { removeDelegate(it) }
            }
            service?.controller?.addDelegate(this@ServiceProxy)
            this.service = service
            this.isBound = true
            // Work queued by startService runs only once the service field is set, so it can reach
            // the service's controller.
            callback?.invoke(StartServiceResult(true))
            callback = null
        }

        /**
         * Also called by the system when the service process dies; with isBound false, the next
         * startService binds again.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            logger.debug("onServiceDisconnected:") { name }
            service = null
            isBound = false
        }
    }
}
