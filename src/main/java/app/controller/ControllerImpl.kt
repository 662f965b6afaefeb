package app.controller

import app.api.ApiClient
import app.checkin.MyTicketsRequest
import app.velvadex.CheckOutRule
import app.geo.Coordinate
import app.mapping.RouteException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs requests on the given scope, with apiClient as the only source of remote data.
 */
class ControllerImpl constructor(
    private val apiClient: ApiClient,
    private val scope: CoroutineScope
) {

    /**
     * These texts are shared by the message objects below, so every log of the same condition
     * reads the same.
     */
    companion object {
        private const val LOGIN_FAILED = "Login failed"
        private const val ALREADY_TRACKING = "already tracking"
        private const val CURRENT_TRIP_NOT_SET = "storage.currentTrip is not set!"
        private const val CURRENT_TICKET_NOT_FOUND = "current ticket not found"
        private const val BUNDLE_BUILDER_NOT_INITIALIZED = "BundleBuilder is not initialized!"
    }

    /**
     * Passes only the wrapped error, not the whole exception, to the listener's onError.
     */
    class ErrorCallbackAction(private val exception: RouteException) : (AuthHeaders.ControllerListener) -> Unit {
        override fun invoke(it: AuthHeaders.ControllerListener) {
            it.onError(exception.error)
        }
    }

    /**
     * Builds the text only when invoked, so it costs nothing if the log line is never written.
     */
    class GetTicketDetailsDescription(private val ticketId: Long) : () -> Any {
        override fun invoke(): Any = "getTicketDetails(" + ticketId + ")"
    }

    class DeliverResultA(private val error: Error) : (AuthHeaders.ControllerListener) -> Unit {
        override fun invoke(it: AuthHeaders.ControllerListener) {
            it.onError(error)
        }
    }

    class DeliverResultB(private val error: Error) : (AuthHeaders.ControllerListener) -> Unit {
        override fun invoke(it: AuthHeaders.ControllerListener) {
            it.onError(error)
        }
    }

    class DeliverResultC(private val error: Error) : (AuthHeaders.ControllerListener) -> Unit {
        override fun invoke(it: AuthHeaders.ControllerListener) {
            it.onError(error)
        }
    }

    /**
     * The parameter labels are left empty, so no info or token value goes into this text.
     */
    private object SendTrackingBundleDescription : () -> Any {
        override fun invoke(): Any = "sendTrackingBundleRequest(infos:,accessToken:)"
    }

    private object GetNearbyStopsErrorDescription : () -> Any {
        override fun invoke(): Any = "getNearbyStops(callback:) Error"
    }

    /**
     * Hands checkInData and ticket to onCheckedIn as given, in that order.
     */
    class DeliverStopResult(private val checkInData: CheckInData, private val ticket: CheckInTicket) : (AuthHeaders.ControllerListener) -> Unit {
        override fun invoke(it: AuthHeaders.ControllerListener) {
            it.onCheckedIn(checkInData, ticket)
        }
    }

    class DeliverErrorMessage(private val exception: RouteException) : (AuthHeaders.ControllerListener) -> Unit {
        override fun invoke(it: AuthHeaders.ControllerListener) {
            it.onError(exception.error)
        }
    }

    object GetNearbyStopsDescription : () -> Any {
        override fun invoke(): Any = "getNearbyStops(callback:)"
    }

    object SetAccessTokenDescription : () -> Any {
        override fun invoke(): Any = "setAccessToken()"
    }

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

    /**
     * Stateless, so one shared instance serves every listener.
     */
    object CompleteCallbackAction : (AuthHeaders.ControllerListener) -> Unit {
        override fun invoke(it: AuthHeaders.ControllerListener) {
            it.onDone()
        }
    }

    private class CurrentTicketNotFoundMessage : () -> Any {
        override fun invoke(): Any {
            return CURRENT_TICKET_NOT_FOUND
        }
    }

    class CheckInAllowedDescription(private val stop: Stop) : () -> Any {
        override fun invoke(): Any = "isCheckInAllowedAtStop($stop)"
    }

    fun getMyTickets(
        maxResults: Int,
        page: Int,
        state: String,
        from: String,
        to: String,
        callback: (tickets: List<Ticket>?, error: Error?) -> Unit
    ) {
        // The callback runs inside this coroutine, not on the caller's thread, and if the scope is
        // already cancelled it may never run.
        scope.launch {
            // Non-positive paging values are left out of the request
            val resultPage = page.takeIf { it > 0 }
            // For example, maxResults = 0 becomes null, so the request sets no page size.
            val resultItemsPerPage = maxResults.takeIf { it > 0 }
            val request = MyTicketsRequest(from = from, to = to, itemsPerPage = resultItemsPerPage, page = resultPage)
            val response = apiClient.getMyTickets(request, state)
            val error: Error? =
                if (response.isSuccess) null
                else (response.exceptionOrNull() as RouteException).error
            // Null on failure, or when the response has no ticket list. Otherwise tickets are
            // ordered by ascending fromTime, and an empty list stays empty.
            val tickets = response.getOrNull()?.tickets?.map { Ticket.from(it) }?.sortedBy { it.fromTime }
            // On success the error is always null. On failure the tickets are always null.
            callback(tickets, error)
        }
    }

    /**
     * Reports through onFailure, unlike the classes above, which use onError.
     */
    class NotifyWithPayloadA(private val error: Error) : (AuthHeaders.ControllerListener) -> Unit {
        override fun invoke(it: AuthHeaders.ControllerListener) {
            it.onFailure(error)
        }
    }

    private object LoginInternalDescription : () -> Any {
        override fun invoke(): Any = "loginInternal(accessToken:,expiresIn:)"
    }

    class NotifyWithPayloadB(private val error: Error) : (AuthHeaders.ControllerListener) -> Unit {
        override fun invoke(it: AuthHeaders.ControllerListener) {
            it.onFailure(error)
        }
    }

    class NotifyWithPayloadC(private val error: Error) : (AuthHeaders.ControllerListener) -> Unit {
        override fun invoke(it: AuthHeaders.ControllerListener) {
            it.onFailure(error)
        }
    }

    class StopVerificationMessage(private val stop: Stop) : () -> Any {
        /**
         * Raw string, so braces and quotes around the name are printed as written.
         */
        override fun invoke(): Any = """Can not verify stop '${stop.getName()}' (${stop.getGlobalId()}) because no coordinates have been specified"""
    }

    private class IsCheckedInDescription : () -> Any {
        override fun invoke(): Any = "isCheckedIn()"
    }

    class NotifyWithPayloadD(private val exception: RouteException) : (AuthHeaders.ControllerListener) -> Unit {
        override fun invoke(it: AuthHeaders.ControllerListener) {
            it.onFailure(exception.error)
        }
    }

    /**
     * The same error type is reported through onWarning instead of a failure callback.
     */
    class NotifyWithPrimaryValue(private val exception: RouteException) : (AuthHeaders.ControllerListener) -> Unit {
        override fun invoke(it: AuthHeaders.ControllerListener) {
            it.onWarning(exception.error)
        }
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

    class StopNotFoundMessage(private val stop: Stop, private val coordinate: Coordinate) : () -> Any {
        override fun invoke(): Any = "Could not find stop ${stop.getGlobalId()} near specified coordinate $coordinate"
    }

}
