// Stand-in for the tracking backend below /Tracking/App: it keeps every tracking bundle the app uploads
// (POST /Tracking/App/TrackingBundle, a bundle in camelCase JSON with its tripId), per trip and in order,
// in memory, and answers with an empty object. GET on the same path with ?tripId=… hands a trip's bundles
// back (all bundles without it): the app never asks, it is how the console and tests see what was tracked.
package backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class TrackingRoutes : Routes("/Tracking/App/") {
    /** Bundles received, per trip id, in order of arrival. */
    private val bundles = linkedMapOf<String, MutableList<JsonObject>>()

    @Synchronized
    override fun handle(request: Request): Response {
        if (request.path != "/Tracking/App/TrackingBundle") return Response.text(404, "No tracking route ${request.path}")
        return when (request.method) {
            "POST" -> {
                val bundle = request.json().jsonObject
                val tripId = bundle["tripId"]?.jsonPrimitive?.contentOrNull ?: return Response.text(400, "tripId required")
                bundles.getOrPut(tripId) { mutableListOf() } += bundle
                Response.json(200, JsonObject(emptyMap()))
            }
            "GET" -> {
                val tripId = request.query["tripId"]
                Response.json(200, JsonArray(if (tripId == null) bundles.values.flatten() else bundles[tripId].orEmpty()))
            }
            else -> Response.text(405, "${request.method} not allowed")
        }
    }
}
