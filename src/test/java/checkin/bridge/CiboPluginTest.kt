package checkin.bridge

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import host.DartSide
import host.Reply
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The check-in jobs, called over the plugin's channel as Dart does, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CiboPluginTest {
    private val channel = "belteria.cibo/methodChannel"
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dart: DartSide

    // Hauptbahnhof in the GIS assets, inside the demo configuration's region.
    private val stop = """{"name":"Hauptbahnhof","globalId":"de:09162:6","lat":48.1401,"lon":11.5585}"""
    private val checkInData = """{"stop":$stop,"numAdults":1,"numChildren":1,"numAnimals":0,"numBikes":0,"firstClass":false}"""

    @Before
    fun start() {
        // The controller runs in the app's process, without the foreground service.
        app.getSharedPreferences("net.belteria.cibo", Context.MODE_PRIVATE).edit().putBoolean("CreateNonServiceController", true).commit()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        dart = DartSide.launch()
        dart.call("belteria.cibo/eventChannel", "listen")
    }

    @After
    fun close() = dart.close()

    private fun call(method: String, args: Map<String, Any?> = emptyMap()) = dart.call(channel, method, args)

    private fun login(org: String = "demo") {
        call("initialize", mapOf("organization" to org, "client" to "demo", "url" to dart.backend.baseUrl + "/"))
        call("resumeSession", mapOf("accessToken" to "token-1", "tokenExpiration" to 3600))
    }

    /** The events sent to Dart so far, as (type, data) of their envelopes, or ("error", envelope). */
    private fun events() = dart.events.map { e ->
        when (val v = e.value) {
            is Reply.Success -> Json.parseToJsonElement(v.value as String).jsonObject.let { it["type"]!!.jsonPrimitive.content to it["data"]!!.jsonPrimitive.content }
            is Reply.Error -> "error" to v.message!!
            else -> "other" to v.toString()
        }
    }

    private fun awaitEvent(type: String): String {
        repeat(200) {
            events().firstOrNull { it.first == type || (it.first == "error" && type in it.second) }?.let { return it.second }
            dart.idle(50)
        }
        throw AssertionError("No $type in ${events()}")
    }

    private fun checkIn() {
        call("parseCheckInData", mapOf("jsonString" to checkInData))
        awaitEvent("DID_CHECK_IN_PARAMETER")
    }

    @Test
    fun initializeAndSession() {
        login()
        assertEquals("LOGIN_SUCCEEDED", events().single().first)
        assertEquals(Reply.Success("token-1"), call("getSessionState"))
        assertEquals(Reply.Success(false), call("getConnectionStatus"))
        val logs = (call("getLocations") as Reply.Success).value as List<*>
        assertTrue(logs.single().toString().contains("BELTERIA_CIBO_"))
        call("shutdown")
        assertEquals(Reply.Success(null), call("getSessionState"))
    }

    @Test
    fun checkInAtStop() {
        login()
        checkIn()
        assertEquals(Reply.Success(true), call("getConnectionStatus"))
        val ticket = (call("getCurrentTicket") as Reply.Success).value as String
        assertTrue(ticket, ticket.contains("CURRENT_TICKET") && ticket.contains("T1"))
        val data = (call("getCurrentCheckInData") as Reply.Success).value as String
        assertTrue(data, data.contains("de:09162:6"))
        assertTrue(dart.backend.log.containsAll(listOf("POST /CiBo/CiCo/CheckIn", "POST /CiBo/CiCo/CheckInConfirmed")))
    }
}
