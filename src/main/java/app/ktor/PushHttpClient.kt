/*
 * Calls a push-notification HTTP service that is scoped to one channel, and builds each URL from
 * baseUrl and channel. Profile lookup, registration and deletion share the path
 * Registration/{channel}/Profile and differ only by HTTP method. Subscription calls target
 * Subscription/{channel}/{kind}, where kind is the name of a Subscription.Kind enum constant.
 * Every call except registerProfile attaches the given bearer token.
 */
package app.ktor

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import push.data.NotificationLine
import push.data.NotificationStop
import push.data.Profile
import push.data.Subscription

class PushHttpClient(private val baseUrl: String, private val channel: String) {

    suspend fun getProfile(bearerToken: String): Profile =
        client.get("$baseUrl/Registration/$channel/Profile") {
            bearerAuth(bearerToken)
        }.body<Profile>()


    /**
     * This is the only call sent without a bearer token, and its response body is read as a
     * String.
     */
    suspend fun registerProfile(profile: Profile): String =
        client.post("$baseUrl/Registration/$channel/Profile") {
            contentType(ContentType.Application.Json)
            setBody(profile)
        }.body<String>()

    /**
     * The enum name forms the last path segment, so Service posts to
     * Subscription/{channel}/Service, and the reply is decoded as a list of Longs.
     */
    suspend fun subscribe(
        type: Subscription.Kind,
        subscriptions: List<Subscription>,
        bearerToken: String
    ): List<Long> = client.post("$baseUrl/Subscription/$channel/${type.name}") {
        contentType(ContentType.Application.Json)
        bearerAuth(bearerToken)
        setBody(subscriptions)
    }.body()

    suspend fun subscribedLines(bearerToken: String): List<NotificationLine> =
        client.get("$baseUrl/Subscription/$channel/${Subscription.Kind.Service.name}") {
            contentType(ContentType.Application.Json)
            bearerAuth(bearerToken)
        }.body()

    suspend fun subscribedStops(bearerToken: String): List<NotificationStop> =
        client.get("$baseUrl/Subscription/$channel/${Subscription.Kind.Stop.name}") {
            contentType(ContentType.Application.Json)
            bearerAuth(bearerToken)
        }.body()

    /**
     * Uses PUT on the same path that subscribe posts to, sending the Long ids, and the response is
     * discarded.
     */
    suspend fun unsubscribe(
        type: Subscription.Kind,
        unsubscribes: List<Long>,
        bearerToken: String
    ) {
        client.put("$baseUrl/Subscription/$channel/${type.name}") {
            contentType(ContentType.Application.Json)
            bearerAuth(bearerToken)
            setBody(unsubscribes)
        }
    }

    suspend fun deleteProfile(profile: Profile, bearerToken: String) {
        // The profile is sent as the body of the DELETE request, on the same path used to fetch
        // and register it.
        client.delete("$baseUrl/Registration/$channel/Profile") {
            contentType(ContentType.Application.Json)
            setBody(profile)
            bearerAuth(bearerToken)
        }
    }
}
