/*
 * Runs a check out in the background: it sends any pending tracking bundle, then calls the
 * check-out API, then clears the current trip and tells the listeners. If the bundle fails, the
 * trip store is marked not checked in and the API is never called. If the API fails, the trip is
 * cleared only for NoActiveCheckIn, and code -1064 becomes an InvalidTrafficNetwork error.
 * Listeners hear of errors only when hasTicket is true. On success they are always notified.
 */
package app.controller

import app.checkin.CheckOutPayload
import app.checkin.CheckOutResult
import app.device.DateTime
import app.messages2.CheckAction
import app.mapping.ErrorException
import app.mapping.toStop
import app.notifications.NotificationPoster
import app.tracking.Bundle2
import app.tracking.Event
import app.tracking.TrackingStorage

/** Background task for check out */
private suspend fun checkOutJob(
        bundle: Pair<Bundle2, Event.LastSentInfo>?,
        client: ControllerImpl,
        jwt: String,
        hasTicket: Boolean,
        payload: CheckOutPayload,
        background: Boolean,
        stop: TrackingStorage.StopInfo,
        dateTime: DateTime,
        ci: CurrentTrip
) {
    // A null bundle skips the send, so bundleError stays null and the check out goes ahead.
    val bundleError = if (bundle != null) client.invokeSendTrackingBundle(bundle, jwt) else null
    if (bundleError != null) {
        with(client) {
            tripStore.setCheckedIn(false)
            if (hasTicket) {
                notifyDelegates(NotifyCheckInError(bundleError))
            }
        }
        // Returning here means checkOut is never sent after a failed bundle.
        return
    }
    val result = client.apiClient.checkOut(payload, jwt)
    if (result.isFailure) {
        // The failure is expected to carry an ErrorException, whose error code is tested below.
        val error = (result.exceptionOrNull() as ErrorException).error
        // For NoActiveCheckIn the trip is cleared whether or not hasTicket is set. Any other error
        // leaves the trip in place, and -1064 is rewrapped as InvalidTrafficNetwork for CheckOut.
        when {
            error.code == ErrorCode.NoActiveCheckIn.code ->
                client.clearCurrentTrip()
                .also { if (hasTicket) client.notifyDelegates(NotifyNoActiveCheckIn) }
            else -> (if (error.code == -1064)
                Error(ErrorCode.InvalidTrafficNetwork, CheckAction.CheckOut, error) else error)
                .also { if (hasTicket) client.notifyDelegates(NotifyInvalidTraffic(it)) }
        }
        return
    }
    // On success the result value is cast to CheckOutResult and asserted non-null.
    with((result.getOrNull()!! as CheckOutResult)) {
        // Built from the server result plus the tripId and checkOutType of the payload.
        val trip = CheckOutData.create(this, payload.tripId, payload.checkOutType)
        client.clearCurrentTrip()
        // Uses the ci passed in, so listeners still get its check-in payload after the trip is
        // cleared.
        client.notifyDelegates(NotifyCheckedOut(trip, ci))
        // A local CheckOutFinished notification is posted only when not running in the background.
        if (!background) NotificationPoster(client.context, client.delegates)
                .postNotification(Notification2.create(NotificationType.CheckOutFinished, false,
                        stop.toStop(), dateTime), true)
    }
}
