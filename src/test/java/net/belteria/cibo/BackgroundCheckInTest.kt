/*
 * Runs a full background check-in through DartSide and asserts on Android shadows as well as on
 * the event envelopes sent back to Dart. checkIn runs before every test in a fixed order: it
 * enables GPS, opens the event channel, initializes against the local backend, resumes a session,
 * parses the check-in data and waits for DID_CHECK_IN_PARAMETER. The tests then drive the
 * foreground service, notifications, location fixes, beacons and check-out. Results arrive
 * asynchronously, so await polls the recorded events while DartSide idles.
 */
package net.belteria.cibo

import android.app.NotificationManager
import android.location.LocationManager
import app.controller.Notification2
import app.controller.NotificationType
import app.device.Environment
import app.notifications.NotificationPoster
import host.DartSide
import host.Reply
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.cibo.service.ForegroundService
import net.belteria.common.util.LocationPermissions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.util.UUID

/** Check-in in the background: the foreground service, the notifications and their actions, automatic check-out. */
@RunWith(RobolectricTestRunner::class)
class BackgroundCheckInTest {
    private val channel = "belteria.cibo/methodChannel"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read takes the shadow of the current NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var dart: DartSide

    /**
     * trimMargin strips the leading "|" of the second line, so the two lines join into one JSON
     * object.
     */
    private val checkInData = """{"stop":{"name":"Hauptbahnhof","globalId":"de:09162:6","lat":48.1401,"lon":11.5585},
        |"numAdults":1,"numChildren":0,"numAnimals":0,"numBikes":0,"firstClass":false}""".trimMargin()
    private val karlsplatz = """{"name":"Karlsplatz","globalId":"de:09162:7","lat":48.139,"lon":11.566}"""

    @Before
    fun checkIn() {
        // GPS is enabled before launch, so the check-in's location tracking has a provider.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        dart = DartSide.launch()
        // Listening first means the envelopes caused by the calls below are recorded.
        dart.call("belteria.cibo/eventChannel", "listen")
        call("initialize", mapOf("organization" to "demo", "client" to "demo", "url" to dart.backend.baseUrl))
        call("resumeSession", mapOf("accessToken" to "token-1", "tokenExpiration" to 3600))
        call("parseCheckInData", mapOf("jsonString" to checkInData))
        await("DID_CHECK_IN_PARAMETER")
    }

    @After
    fun close() = dart.close()

    private fun call(method: String, args: Map<String, Any?> = emptyMap()) = dart.call(channel, method, args)

    /** The envelopes sent on the event channel, as (type, data). */
    private fun events() = dart.events.mapNotNull { (it.value as? Reply.Success)?.value as? String }
        .map { Json.parseToJsonElement(it).jsonObject.let { e -> e["type"]!!.jsonPrimitive.content to e["data"]!!.jsonPrimitive.content } }

    /**
     * Polls up to 200 times with 50 ms of idle in between, about 10 s in all. It returns the data
     * of the earliest envelope of the given type, even if several have arrived.
     */
    private fun await(type: String): String {
        repeat(200) {
            events().firstOrNull { it.first == type }?.let { return it.second }
            dart.idle(50)
        }
        // On timeout, the message lists both the parsed envelopes and the raw event values, to
        // show what did arrive.
        throw AssertionError("No $type in ${events()} ${dart.events.map { it.value }}")
    }

    /** Waits for the check-out event and tells whether it was a forced (automatic) one. */
    private fun forcedCheckOut() = Json.parseToJsonElement(await("DID_CHECK_OUT_PARAMETER")).jsonObject["checkOutData"]!!.jsonPrimitive.content
        .let { Json.parseToJsonElement(it).jsonObject["isForcedCheckOut"]!!.jsonPrimitive.boolean }

    private fun service() = dart.service(ForegroundService::class.java)

    /** A warning with its actions, posted to the system since the app is in the background. */
    private fun postWarning(): android.app.Notification {
        // The app is put in the background so the poster shows a system notification with actions.
        dart.foreground(false)
        NotificationPoster(Environment(app), emptyList()).postNotification(
            Notification2.create(NotificationType.MaxTravelTimeExceededWarning, false))
        // The last notification that has actions is taken to be the warning; notifications without
        // actions, such as the service's, are skipped.
        return notifications.allNotifications.last { it.actions != null }
    }

    @Test
    fun serviceRunsInTheForegroundFromCheckInToCheckOut() {
        val service = service()
        assertTrue(service.controller!!.isCheckedIn())
        assertFalse(shadowOf(service).isForegroundStopped)
        // The service's ongoing notification must name the check-in stop.
        assertTrue(notifications.getNotification(61997).extras.getString("android.text")!!.contains("Hauptbahnhof"))

        // Parsing Karlsplatz as a cibo stop leads to a check-out. After it, the service stops
        // itself, leaves the foreground and its notification is gone.
        call("parseCiboStop", mapOf("ciboStopJsonString" to karlsplatz))
        await("DID_CHECK_OUT_PARAMETER")
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(null, notifications.getNotification(61997))
    }

    @Test
    fun fineLocationWithoutBackgroundLocationIsWhileInUse() {
        // Fine location without background access yields WHEN_IN_USE, and check-in still works at
        // that level.
        assertEquals(LocationPermissions.PermissionLevel.WHEN_IN_USE, LocationPermissions.getPermissionLevel(Environment(app)))
        assertTrue(service().controller!!.isCheckedIn())
    }

    @Test
    fun setTicketCountsForwardsANotificationActionToTheController() {
        // The ticket fields carry a notification type and a user action code, and the test expects
        // a forced check-out from them.
        call("setTicketCounts", mapOf("adultTickets" to NotificationType.MaxTravelTimeExceededWarning.code, "childTickets" to Notification2.UserAction.checkOut.code))
        assertTrue(forcedCheckOut())
    }

    @Test
    fun theActionOfAPostedNotificationReachesTheController() {
        val checkOut = postWarning().actions.single { it.title == "Check out" }
        // Sending the action's PendingIntent goes through the system path, not the method channel.
        // Afterwards, the warning under ID 0 must be cancelled.
        checkOut.actionIntent.send()
        assertTrue(forcedCheckOut())
        assertEquals(null, notifications.getNotification(0))
    }

    @Test
    fun movingOutOfTheAreaChecksOutAutomatically() {
        val service = service()
        // A first fix at Hauptbahnhof, then one far away. The app must report
        // LeftValidTrafficNetwork, check out forcibly and stop its service.
        dart.location(48.1401, 11.5585)
        dart.location(52.52, 13.40) // Berlin, far outside the demo region
        assertTrue(await("DISPLAY_NOTIFICATION").contains("\"code\":${NotificationType.LeftValidTrafficNetwork.code}"))
        assertTrue(forcedCheckOut())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun theTrackingBundleReachesTheBackend() {
        dart.location(48.1401, 11.5585)
        dart.location(48.1395, 11.5620)
        call("parseCiboStop", mapOf("ciboStopJsonString" to karlsplatz))
        await("DID_CHECK_OUT_PARAMETER")
        // Reads back what the backend received; exactly one bundle is expected.
        val bundles = Json.parseToJsonElement(URL("${dart.backend.baseUrl}/Tracking/App/TrackingBundle").readText()).jsonArray
        val bundle = bundles.single().jsonObject
        assertEquals("T1" to "demo", bundle["tripId"]!!.jsonPrimitive.content to bundle["organizationName"]!!.jsonPrimitive.content)
        val fixes = bundle["rawData"]!!.jsonArray.map { it.jsonObject }.filter { it["action"]!!.jsonPrimitive.content == "LocationUpdate" }
        // Both fixes appear in order as [lat,lon]. JSON number formatting drops the trailing zero
        // of 11.5620.
        assertEquals(listOf("[48.1401,11.5585]", "[48.1395,11.562]"), fixes.map { it["location"]!!.jsonObject["wgs84"].toString() })
    }

    @Test
    fun aBeaconOfTheNetworkLocatesTheTravellerAtItsStop() {
        val reports = mutableListOf<String>()
        // Collects the Bluetooth layer's reports of how many scans saw each advertisement.
        dart.bluetooth.report = { reports += it }
        val beacon = UUID.fromString("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0") // Hauptbahnhof, platform 2
        dart.bluetooth.beacon(beacon, 1, 2, -60)
        dart.idle(5000) // the beacon scan reports every 5 s
        call("parseCiboStop", mapOf("ciboStopJsonString" to karlsplatz))
        await("DID_CHECK_OUT_PARAMETER")
        dart.bluetooth.beacon(beacon, 1, 2, -60)
        // one beacon scan while checked in, though the check-in starts its location provider twice; none after
        assertEquals(listOf("advertised to 1 scan(s)", "advertised to 0 scan(s)"), reports)
        val bundle = Json.parseToJsonElement(URL("${dart.backend.baseUrl}/Tracking/App/TrackingBundle").readText()).jsonArray.single()
        val found = bundle.jsonObject["rawData"]!!.jsonArray.map { it.jsonObject }.single { it["action"]!!.jsonPrimitive.content == "StopFound" }
        // The bundle must hold exactly one StopFound, with a platform-level stop id.
        assertEquals("de:09162:6:2:2", found["stopInfo"]!!.jsonArray.single().jsonObject["stopId"]!!.jsonPrimitive.content)
    }

    @Test
    fun tappingACheckInNotificationOpensTheAppAndSendsItToDart() {
        postWarning()
        // Tapping notification 0 must bring a DISPLAY_NOTIFICATION envelope carrying code 2.
        dart.tap(0)
        assertTrue(await("DISPLAY_NOTIFICATION").contains("\"code\":2"))
    }
}
