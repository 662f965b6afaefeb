/*
 * Connects Flutter to a check-in Controller: calls from Flutter land in these methods and are
 * passed on to the controller. Replies return either directly through a MethodChannel.Result or
 * later as events on the EventChannel sink held in callback. initialize must run after
 * mainActivity is set, because it builds the controller with that activity and installs a delegate
 * that turns controller events into MessageFactory JSON envelopes. Asynchronous results and
 * delegate events all go through sendResult or sendError. Several methods force-unwrap controller,
 * so they throw if called before initialize.
 */
package checkin.bridge

import android.app.Activity
import android.util.Log
import app.controller.Attribute
import app.controller.CheckInData
import app.controller.CheckOutData
import app.payment3.CiBoTicketDetails
import app.controller.Controller
import app.controller.ControllerFactory
import app.controller.Error
import app.controller.Notification2
import app.controller.Stop
import app.controller.Ticket
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class CiboBridge
{

    // ─────────────────────────────────────────────────────────────────────
    //  Variables:

    private var controller: Controller? = null
    private lateinit var organization: String
    private lateinit var client: String
    private lateinit var url: String
    // Assigned in initialize before the controller exists; sendNotification reads it only once
    // controller is non-null, which keeps it from touching this property while it is still
    // unassigned.
    private lateinit var controllerDelegate: Controller.ControllerDelegate
    // Passed as the error code of every error event, so Flutter tells failures apart by the
    // envelope's type field, not by this code.
    private val errorCode = "ErrorCode"

    // Set from outside; while it is null, sendResult and sendError run but deliver nothing.
    var callback: EventChannel.EventSink? = null

    // Must be set before initialize, which force-unwraps it; it also supplies the UI thread for
    // event delivery and the context for getLocations.
    var mainActivity: Activity? = null

    // ─────────────────────────────────────────────────────────────────────
    //  Functions:

    fun initialize(organization: String, client: String, url: String)
    {
        this.organization = organization
        this.client = client
        this.url = url

        // Each controller event becomes one envelope: failures go out as error events whose
        // message is the envelope JSON, successes as success events.
        controllerDelegate = object : Controller.ControllerDelegate
        {
            override fun onCheckInFailed(error: Error)
            {
                val json = MessageFactory.factory.errorJson("ERROR_CHECK_IN_FAILED", error)
                sendError(json)
            }

            override fun onDidLogin()
            {
                // Login carries no payload, so Flutter receives
                // {"type":"LOGIN_SUCCEEDED","data":""}.
                val json = MessageFactory.factory.buildEnvelope("LOGIN_SUCCEEDED", "")
                sendResult(json)
            }

            override fun onDisplayNotification(notification: Notification2)
            {
                val json = MessageFactory.factory.notificationJson(notification)

                sendResult(json)
            }

            override fun onLoginFailed(error: Error)
            {
                val json = MessageFactory.factory.errorJson("ERROR_LOG_IN_FAILED", error)
                sendError(json)
            }

            override fun onDidLogout()
            {
                // Nothing is reported to Flutter here.
            }

            override fun onDidCheckIn(
                forRequest: CheckInData, ticket: Ticket
                                  )
            {
                val json = MessageFactory.factory.didCheckInJson(forRequest, ticket)
                sendResult(json)
            }

            override fun onDidCheckOut(
                data: CheckOutData,
                checkInData: CheckInData
                                   )
            {
                // The arguments are swapped relative to this callback's parameters to match
                // didCheckOutJson(checkInData, checkOutData).
                val json = MessageFactory.factory.didCheckOutJson(checkInData, data)
                sendResult(json)
            }

            override fun onCheckOutFailed(error: Error)
            {
                val json = MessageFactory.factory.errorJson("ERROR_CHECK_OUT_FAILED", error)
                sendError(json)
            }
        }

        // Throws NullPointerException if mainActivity is still null; a second initialize replaces
        // both the controller and the delegate.
        controller = ControllerFactory.createController(
                organization, client, url, mainActivity!!, controllerDelegate
        )
    }

    fun getLocations(): List<String>
    {
        // Without an activity there is no context to read config names from, so an empty list is
        // returned instead.
        if (mainActivity?.applicationContext != null)
        {
            return ControllerFactory
                .getConfigNames(mainActivity!!.applicationContext)
        } else
        {
            return emptyList()
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // method Channel. Call to CiBo SDK

    fun getConnectionStatus(result: MethodChannel.Result)
    {
        // Answers synchronously on the pending result; controller!! throws if initialize has not
        // run.
        result.success(controller!!.isCheckedIn())

    }

    fun resumeSession(accessToken: String, tokenExpiration: Long)
    {
        // Silently does nothing when initialize has not run.
        controller?.checkInWithToken(accessToken, tokenExpiration)
    }

    fun getCurrentCheckInData(): String?
    {
        // No trip data yields null rather than an envelope, so Flutter must handle a null reply.
        val content = controller!!.getTripData()

        return if (content != null)
        {
            MessageFactory.factory.checkInDataJson(content)
        } else
        {
            null
        }
    }

    fun getCurrentTicket(): String?
    {
        val content = controller!!.getActiveTrip()

        return if (content != null)
        {
            MessageFactory.factory.ticketJson(content)
        } else
        {
            null
        }
    }

    fun parseCheckInData(jsonString: String?)
    {
        // A null jsonString makes !! throw inside runCatching, so null input and malformed JSON
        // are handled alike: logged, no checkIn, and nothing sent to Flutter.
        runCatching {
            MessageFactory.factory.decodeCheckInData(jsonString!!)
        }.onSuccess { data ->
            controller?.checkIn(data)
        }.onFailure { e ->
            Log.e("CiBo", "Exception on converting json to CheckInData: $e")
        }
    }

    fun parseCiboStop(ciboStopJsonString: String)
    {
        runCatching {
            // Parse failures are only logged; Flutter gets no event and checkOut is not called.
            MessageFactory.factory.decodeStopJson(ciboStopJsonString)
        }.onSuccess { stop ->
            controller?.checkOut(stop)
        }.onFailure { e ->
            Log.e("CiBo", "Could not parse cibo stop from json. $e")
        }
    }

    fun getSessionState(result: MethodChannel.Result)
    {
        result.success(controller!!.getAccessToken())
    }

    fun loadOrderWindows()
    {
        // Error and list are checked independently, so if both are non-null Flutter receives an
        // error event followed by a success event.
        controller?.getOrderWindows { orderWindows, error ->
            error?.let {
                sendError(MessageFactory.factory.errorJson("ERROR_ORDER_WINDOWS_FAILED", it))
            }
            orderWindows?.let {
                sendResult(MessageFactory.factory.orderWindowListJson(it))
            }
        }
    }

    fun resumeTrip()
    {
        // The boolean is sent as the text "true" or "false" in the data field of the envelope.
        controller?.resumeCurrentTrip { success ->
            val json = MessageFactory.factory.buildEnvelope("RESUME_TRIP_RESULT", success.toString())
            sendResult(json)
        }
    }

    fun loadNearbyStops(result: MethodChannel.Result)
    {
        // Replies through the pending MethodChannel.Result instead of the event sink, so this call
        // gets exactly one answer.
        controller?.getNearbyStops(NearbyStopsCallback(result))
    }

    fun setTicketCounts(adultTickets: Int, childTickets: Int)
    {
        controller?.notifyUserAction(adultTickets, childTickets)
    }

    fun checkOutStop(stopJson: String): Boolean
    {
        // Unlike parseCiboStop, decoding is not wrapped, so malformed stop JSON throws straight to
        // the caller.
        val stop = MessageFactory.factory.decodeStopJson(stopJson)
        return controller!!.canCheckIn(stop)
    }

    fun loadTicketDetails(ticketId: Long)
    {
        controller?.getTicketDetails(ticketId) { ticket, error ->
            error?.let {
                sendError(MessageFactory.factory.errorJson("ERROR_TICKET_DETAILS_FAILED", it))
            }
            ticket?.let {
                sendResult(MessageFactory.factory.ticketDetailsJson(it))
            }
        }
    }

    fun loadTicketsInTimespan(from: String, to: String)
    {
        controller?.getConnections(from, to, 0, 0) { tickets, error ->
            error?.let {
                sendError(MessageFactory.factory.errorJson("ERROR_MY_TICKETS_TIMESPAN_FAILED", it))
            }
            tickets?.let {
                sendResult(MessageFactory.factory.myTicketsListJson(it))
            }
        }
    }

    fun loadMyTickets(orderWindowId: Long)
    {
        // The lambda's orderWindowId shadows the parameter, so the envelope carries the id the
        // controller reports back.
        controller?.getMyTickets(orderWindowId) { tickets, orderWindowId, error ->
            error?.let {
                sendError(MessageFactory.factory.errorJson("ERROR_MY_TICKETS_ORDER_WINDOW_FAILED", it))
            }
            tickets?.let {
                sendResult(MessageFactory.factory.myTicketsJson(it, orderWindowId))
            }
        }
    }

    fun shutdown()
    {
        controller?.stopCheckIn()
    }

    fun sendNotification(notification: Notification2)
    {
        // Forwards only while checked in; otherwise the notification is dropped without any
        // message to Flutter.
        if (controller != null && controller!!.isCheckedIn())
        {
            controllerDelegate.onDisplayNotification(notification)
        }
    }

    fun loadOrderWindow(orderWindowId: Int, result: MethodChannel.Result)
    {
        val callback = OrderWindowCallback(result)
        controller?.getAttributeList(orderWindowId, callback)
    }

    fun loadTicketsById(ticketId: Long, result: MethodChannel.Result)
    {
        val callback = ItemCallback(result)
        controller?.getTicket(ticketId, callback)
    }

    /** Helper to send "success" message to Flutter. */
    fun sendResult(message: String)
    {
        // The event sink is called on the main thread, as Flutter platform channels require; with
        // no activity the message is dropped.
        mainActivity?.runOnUiThread {
            callback?.success(message)
        }
    }

    /** Helper to send "error" message to Flutter. */
    fun sendError(message: String)
    {
        mainActivity?.runOnUiThread {
            callback?.error(errorCode, message, null)
        }
    }

    // Always replies through success, even on error: attributes are encoded as a bare JSON list
    // with no envelope, otherwise the error's JSON, otherwise an empty string.
    private class OrderWindowCallback(
        private val result: MethodChannel.Result,
                                     ) : (List<Attribute>?, Error?) -> Unit
    {
        override fun invoke(
            orderWindowAttributes: List<Attribute>?,
            error: Error?,
                           )
        {
            val resultStr = if (orderWindowAttributes != null)
                Json.encodeToString<List<Attribute>>(
                        orderWindowAttributes
                                                    )
            else
                error?.toJsonString() ?: ""

            result.success(resultStr)
        }
    }

    private class ItemCallback(
        private val result: MethodChannel.Result
                              ) : (CiBoTicketDetails?, Error?) -> Unit
    {
        override fun invoke(
            ciBoTicketDetails: CiBoTicketDetails?,
            error: Error?,
                           )
        {
            // Details win over the error; if both are null, Flutter receives an empty string.
            result.success(ciBoTicketDetails?.toJson() ?: (error?.toJsonString() ?: ""))
        }
    }

    private class NearbyStopsCallback(
        private val result: MethodChannel.Result
                                     ) : (List<Stop>?, Error?) -> Unit
    {
        override fun invoke(
            stops: List<Stop>?,
            error: Error?
                           )
        {
            // The error takes precedence over stops and is still sent through success, so Flutter
            // must read the envelope type to spot the failure.
            if (error != null)
            {
                val json = MessageFactory.factory.errorJson("ERROR_NEARBY_STOPS_FAILED", error)
                result.success(json)
            } else if (stops != null)
            {
                val json = MessageFactory.factory.nearbyStopsJson(stops)
                result.success(json)
            } else
            {
                result.success("")
            }
        }
    }

}
