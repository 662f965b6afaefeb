/*
 * Builds the string messages sent to Flutter and decodes the JSON Flutter sends in. Every outgoing
 * message is the two-field envelope from buildEnvelope: a type tag plus a data field that holds
 * already-serialized JSON as a string. Payloads are encoded with kotlinx serialization, and
 * org.json JSONObject wraps envelopes and two-part payloads. Decoding uses the shared json
 * instance, so unknown keys in incoming payloads are ignored.
 */
package checkin.bridge

import app.controller.CheckInData
import app.controller.CheckOutData
import app.controller.Error
import app.controller.Notification2
import app.controller.OrderWindow
import app.controller.Stop
import app.controller.Ticket
import app.controller.Ticket2
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONObject

class MessageFactory
{
    // The companion is named factory, so callers write MessageFactory.factory.x; the class itself
    // holds no state.
    companion object factory
    {

        fun buildEnvelope(type: String, dataJson: String): String
        {
            // data is stored as a string and therefore escaped: buildEnvelope("X", "{\"a\":1}")
            // gives {"type":"X","data":"{\"a\":1}"}, so the receiver parses data a second time.
            val envelope = JSONObject().apply {
                put("type", type)
                put("data", dataJson)
            }
            return envelope.toString()
        }

        fun checkInDataJson(checkInData: CheckInData): String
        {
            val dataJson = json.encodeToString(CheckInData.serializer(), checkInData)
            return buildEnvelope("CURRENT_CHECKIN_DATA", dataJson)
        }

        fun ticketJson(ticket: Ticket): String
        {
            val dataJson = json.encodeToString(Ticket.serializer(), ticket)
            return buildEnvelope("CURRENT_TICKET", dataJson)
        }

        fun didCheckInJson(checkInData: CheckInData, ticket: Ticket): String
        {
            // Single object.
            val dataJson = JSONObject().apply {
                // Each part is itself a JSON string inside this object, so the receiver decodes
                // envelope, data object and each part in turn; the default Json differs from the
                // shared one only in ignoreUnknownKeys, which affects decoding, not this output.
                put(
                    "checkInData",
                    kotlinx.serialization.json.Json.encodeToString(
                        CheckInData.serializer(),
                        checkInData
                    ),
                )
                put(
                    "ticket",
                    kotlinx.serialization.json.Json.encodeToString(Ticket.serializer(), ticket),
                )
            }.toString()
            return buildEnvelope("DID_CHECK_IN_PARAMETER", dataJson)
        }

        fun didCheckOutJson(checkInData: CheckInData, checkOutData: CheckOutData): String
        {
            // Single object.
            val dataJson = JSONObject().apply {
                put(
                    "checkInData", kotlinx.serialization.json.Json.encodeToString(
                        CheckInData.serializer(),
                        checkInData
                    )
                )
                put(
                    "checkOutData",
                    kotlinx.serialization.json.Json.encodeToString(CheckOutData.serializer(), checkOutData)
                )
            }.toString()
            return buildEnvelope("DID_CHECK_OUT_PARAMETER", dataJson)
        }

        @OptIn(ExperimentalSerializationApi::class)
        fun notificationJson(notification: Notification2): String
        {
            val dataJson = json.encodeToString(Notification2.serializer(), notification)
            return buildEnvelope("DISPLAY_NOTIFICATION", dataJson)
        }

        // The caller supplies the type, so each failing operation gets its own envelope tag around
        // the same Error encoding.
        fun errorJson(type: String, error: Error): String
        {
            val dataJson = kotlinx.serialization.json.Json.encodeToString(Error.serializer(), error)
            return buildEnvelope(type, dataJson)
        }

        @OptIn(ExperimentalSerializationApi::class)
        fun decodeCheckInData(jsonString: String): CheckInData
        {
            // Throws on malformed text or missing required fields; CiboBridge catches this in
            // parseCheckInData but not in every caller of decodeStopJson.
            return json.decodeFromString(CheckInData.serializer(), jsonString)
        }

        @OptIn(ExperimentalSerializationApi::class)
        fun decodeStopJson(ciboStopJsonString: String): Stop
        {
            return json.decodeFromString(Stop.serializer(), ciboStopJsonString)
        }

        @OptIn(ExperimentalSerializationApi::class)
        fun ticketDetailsJson(myTicket: Ticket2): String
        {
            val dataJson = json.encodeToString(Ticket2.serializer(), myTicket)
            return buildEnvelope("TICKET_DETAILS", dataJson)
        }

        @OptIn(ExperimentalSerializationApi::class)
        fun myTicketsJson(myTickets: List<Ticket2>?, orderWindowId: Long): String
        {
            val dataJson = JSONObject().apply {
                // orderWindowId is stored as a number, while myTickets is a JSON string; a null
                // list becomes the text "[]", so the receiver always decodes an array.
                put("orderWindowId", orderWindowId)
                if (myTickets != null)
                {
                    put(
                        "myTickets",
                        json.encodeToString(ListSerializer(Ticket2.serializer()), myTickets)
                    )
                } else
                {
                    put("myTickets", "[]")
                }
            }.toString()
            return buildEnvelope("MY_TICKETS", dataJson)
        }

        @OptIn(ExperimentalSerializationApi::class)
        fun myTicketsListJson(myTickets: List<Ticket2>?): String
        {
            // Uses the same MY_TICKETS type as myTicketsJson but has no orderWindowId key.
            val dataJson = JSONObject().apply {
                if (myTickets != null)
                {
                    put(
                        "myTickets",
                        json.encodeToString(ListSerializer(Ticket2.serializer()), myTickets)
                    )
                } else
                {
                    put("myTickets", "[]")
                }
            }.toString()
            return buildEnvelope("MY_TICKETS", dataJson)
        }

        @OptIn(ExperimentalSerializationApi::class)
        fun orderWindowListJson(orderWindows: List<OrderWindow>?): String
        {
            // A null list becomes "[]", so the data field always holds JSON array text.
            val dataJson = if (orderWindows != null)
            {
                json.encodeToString(ListSerializer(OrderWindow.serializer()), orderWindows)
            } else
            {
                "[]"
            }
            return buildEnvelope("ORDER_WINDOW_LIST", dataJson)
        }

        @OptIn(ExperimentalSerializationApi::class)
        fun nearbyStopsJson(stops: List<Stop>?): String
        {
            // Same null handling as orderWindowListJson: a missing list is sent as an empty array.
            val dataJson = if (stops != null)
            {
                json.encodeToString(ListSerializer(Stop.serializer()), stops)
            } else
            {
                "[]"
            }
            return buildEnvelope("NEARBY_STOPS", dataJson)
        }

    }
}
