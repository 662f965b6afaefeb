// Stand-in for the push backend (registration of device tokens and line/stop subscriptions), below
// /push: the app's base URL for it is "<backend>/push". State is in memory, per channel. A profile is
// found by its bearer token, which is the Base64 of its Reference (as the app's ReferenceEncoder makes it).
package backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.util.Base64

class PushRoutes : Routes("/push") {
    private class Registration(var profile: JsonObject) {
        val subscriptions = mutableMapOf<String, MutableList<JsonObject>>()
    }

    /** Registrations by "channel/bearer". */
    private val registrations = mutableMapOf<String, Registration>()
    private var nextId = 1L

    private fun bearerOf(profile: JsonObject) =
        Base64.getEncoder().encodeToString(profile["Reference"]!!.jsonPrimitive.content.toByteArray())

    @Synchronized
    override fun handle(request: Request): Response {
        val parts = request.path.removePrefix(prefix).trim('/').split('/')
        if (parts.size != 3) return Response.text(404, "No push route ${request.path}")
        val (area, channel, item) = parts
        val key = "$channel/${request.bearer}"
        if (area == "Registration" && item == "Profile" && request.method == "POST") {
            val profile = request.json().jsonObject
            val newKey = "$channel/${bearerOf(profile)}"
            if (newKey in registrations) return Response.text(409, "Already registered")
            val id = (nextId++).toString()
            registrations[newKey] = Registration(JsonObject(profile + ("ID" to JsonPrimitive(id))))
            return Response.text(200, id)
        }
        val registration = registrations[key] ?: return Response.text(401, "Unknown profile")
        return when {
            area == "Registration" && item == "Profile" -> when (request.method) {
                "GET" -> Response.json(200, registration.profile)
                "DELETE" -> {
                    // The app sends the changed profile with the old token: it replaces the stored one.
                    val profile = request.json().jsonObject
                    registration.profile = JsonObject(profile + ("ID" to registration.profile["ID"]!!))
                    registrations.remove(key)
                    registrations["$channel/${bearerOf(profile)}"] = registration
                    Response.empty(200)
                }
                else -> Response.empty(405)
            }
            area == "Subscription" && (item == "Service" || item == "Stop") -> {
                val list = registration.subscriptions.getOrPut(item) { mutableListOf() }
                when (request.method) {
                    "POST" -> {
                        val ids = request.json().jsonArray.map {
                            val id = nextId++
                            list += JsonObject(it.jsonObject + ("Id" to JsonPrimitive(id)))
                            JsonPrimitive(id)
                        }
                        Response.json(200, JsonArray(ids))
                    }
                    "GET" -> Response.json(200, JsonArray(list))
                    "PUT" -> {
                        val ids = request.json().jsonArray.map { it.jsonPrimitive.long }
                        list.removeAll { it["Id"]!!.jsonPrimitive.long in ids }
                        Response.empty(200)
                    }
                    else -> Response.empty(405)
                }
            }
            else -> Response.text(404, "No push route ${request.path}")
        }
    }
}
