/*
 * Converts between JSON text and navigation model objects, in both directions. The parse functions
 * turn incoming strings into Record, Journey and Configuration. The message builders return JSON
 * strings shaped as {"type": ..., "data": {...}}; the stop message carries only the type. All of
 * them sit in the companion object, so they are called without an instance.
 */
package net.belteria.navigation_plugin

import app.device.json
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import model.Journey
import navigation.NavigationManager
import navigation.Record
import navigation.StateChange

class NavigationMessages {

    companion object {

        /**
         * A null from Record.fromJson turns into a NullPointerException here.
         */
        fun parseRecord(json: String): Record =
            Record.fromJson(json)!!

        /**
         * Decodes with the shared app.device.json instance; malformed or mismatching input makes
         * kotlinx.serialization throw.
         */
        fun parseJourney(json: String): Journey =
            app.device.json.decodeFromString<Journey>(json)

        fun parseConfiguration(json: String): NavigationManager.Configuration =
            NavigationManager.Configuration.parse(json)

        fun locationMessage(
            latitude: Double,
            longitude: Double,
            accuracy: Int,
        ) = buildJsonObject {
            // Example: locationMessage(1.5, 2.5, 10) yields
            // {"type":"NAVIGATION_LOCATION","data":{"latitude":1.5,"longitude":2.5,"accuracy":10}}.
            put("type", "NAVIGATION_LOCATION")
            putJsonObject("data") {
                put("latitude", latitude)
                put("longitude", longitude)
                put("accuracy", accuracy)
            }
        }.toString()

        fun stateChangeMessage(change: StateChange) = buildJsonObject {
            put("type", "NAVIGATION_STATE_CHANGE")
            // The change is nested as a JSON element, not as an escaped string, using the same
            // shared json instance.
            put("data", json.encodeToJsonElement(change))
        }.toString()

        /**
         * No data key is written, unlike every other message.
         */
        fun stopMessage() = buildJsonObject {
            put("type", "NAVIGATION_STOP")
        }.toString()

        fun vehicleInfoMessage(
            lineId: String?,
            serviceList: List<String>,
        ) = buildJsonObject {
            put("type", "NAVIGATION_VEHICLE_INFO")
            putJsonObject("data") {
                // A null lineId is still written, as JSON null, and an empty serviceList becomes
                // [].
                put("lineId", lineId)
                putJsonArray("serviceList") {
                    serviceList.forEach {
                        add(it)
                    }
                }
            }
        }.toString()

        fun vehicleInfoResponseMessage(
            result: Int,
            code: Int,
        ) = buildJsonObject {
            put("type", "NAVIGATION_VEHICLE_INFO_RESPONSE")
            putJsonObject("data") {
                put("result", result)
                put("code", code)
            }
        }.toString()

    }

}
