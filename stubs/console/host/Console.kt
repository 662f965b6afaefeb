// Stand-in for the app's Dart side, as a console: each line `CHANNEL METHOD [JSON-ARGUMENTS]` is a method
// call (`$BACKEND` in the arguments stands for the backend stand-in's base URL, `$BACKEND_PORT` for its
// port); `message CHANNEL JSON`
// sends a plain message (`{"$type": N, "value": …}` is a value of a plugin's own codec); `wait MILLIS`
// lets the app run; `location LAT LON [ACCURACY]` feeds a GPS fix; `pref FILE KEY JSON-VALUE` sets an app
// preference (e.g. `pref net.belteria.cibo CreateNonServiceController true` runs check-in without its
// foreground service); `tap ID` taps a posted notification, `press ID N` presses its button N (from 0);
// `background` puts the app in the background, `foreground` brings it back; `quit` ends. Each reply and
// each event sent to Dart is printed as a line; so is each notification posted (`notification ID TEXT
// [BUTTONS]`), each exception that a handler didn't catch, and a line the console can't run.
package host

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintStream
import kotlin.system.exitProcess

class Console(private val dart: DartSide, private val out: PrintStream) {
    private var eventsShown = 0

    init {
        dart.bluetooth.report = { out.println(it) }
    }

    /** Runs the lines of [input] until its end or `quit`. */
    fun run(input: BufferedReader) {
        out.println("ready backend ${dart.backend.baseUrl}")
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            if (line == "quit") break
            try {
                execute(line)
            } catch (e: Exception) {
                out.println("bad line: $e")
            }
            showUncaught()
            showEvents()
            showNotifications()
            out.flush()
        }
    }

    private fun execute(line: String) {
        val parts = line.split(Regex("\\s+"), limit = 3)
        if (parts[0] == "wait") return dart.idle(parts.getOrNull(1)?.toLongOrNull() ?: 1000)
        if (parts[0] == "tap") return parts.getOrNull(1)?.toIntOrNull()?.let { dart.tap(it) } ?: out.println("usage: tap NOTIFICATION-ID")
        if (parts[0] == "press") return parts.drop(1).mapNotNull { it.toIntOrNull() }.takeIf { it.size == 2 }
            ?.let { dart.press(it[0], it[1]) } ?: out.println("usage: press NOTIFICATION-ID BUTTON")
        if (line == "background" || line == "foreground") return dart.foreground(line == "foreground")
        if (parts[0] == "pref" && parts.size == 3) return setPreference(parts[1], parts[2])
        if (parts[0] == "beacon") return dart.bluetooth.beacon(line.split(Regex("\\s+")))
        if (parts[0] == "vehicle") return dart.bluetooth.vehicle(line.split(Regex("\\s+")))
        if (parts[0] == "location") return line.split(Regex("\\s+")).drop(1).mapNotNull { it.toDoubleOrNull() }.let {
            if (it.size < 2) out.println("usage: location LAT LON [ACCURACY]")
            else dart.location(it[0], it[1], it.getOrElse(2) { 10.0 }.toFloat())
        }
        if (parts.size < 2) return out.println("usage: CHANNEL METHOD [JSON-ARGUMENTS] | message CHANNEL JSON | wait MILLIS | location LAT LON [ACCURACY] | beacon UUID MAJOR MINOR RSSI | vehicle ADDRESS HEX | pref FILE KEY JSON-VALUE | tap ID | press ID N | background | foreground | quit")
        val arguments = try {
            parts.getOrNull(2)?.let { val port = dart.backend.baseUrl.substringAfterLast(':')
                toValue(Json.parseToJsonElement(it.replace("\$BACKEND_PORT", port).replace("\$BACKEND", dart.backend.baseUrl))) }
        } catch (e: IllegalArgumentException) {
            return out.println("bad arguments: ${e.message}")
        }
        val reply = if (parts[0] == "message") dart.send(parts[1], arguments) else dart.call(parts[0], parts[1], arguments)
        showUncaught()
        out.println(format(reply))
    }

    private var uncaughtShown = 0
    private val notificationsShown = HashMap<Int, String>()

    /** Each notification the app posts or changes, as the phone shows it: its id, text and buttons. */
    private fun showNotifications() {
        val posted = dart.notifications()
        notificationsShown.keys.retainAll(posted.keys)
        posted.forEach { (id, notification) ->
            val text = toJson(notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString()).toString() +
                (notification.actions?.joinToString(" | ", " [", "]") { it.title } ?: "")
            if (notificationsShown.put(id, text) != text) out.println("notification $id $text")
        }
    }

    private fun showUncaught() {
        while (uncaughtShown < dart.uncaught.size) {
            val (channel, error) = dart.uncaught[uncaughtShown++]
            out.println("uncaught $channel $error")
        }
    }

    private fun setPreference(file: String, keyAndValue: String) {
        val (key, value) = (keyAndValue.split(Regex("\\s+"), limit = 2) + "null")
        val editor = dart.activity.getSharedPreferences(file, android.content.Context.MODE_PRIVATE).edit()
        when (val v = toValue(Json.parseToJsonElement(value))) {
            is Boolean -> editor.putBoolean(key, v)
            is Int -> editor.putInt(key, v)
            is Long -> editor.putLong(key, v)
            null -> editor.remove(key)
            else -> editor.putString(key, v.toString())
        }
        out.println(if (editor.commit()) "ok" else "error pref")
    }

    private fun showEvents() {
        while (eventsShown < dart.events.size) {
            val event = dart.events[eventsShown++]
            val value = event.value
            out.println("event ${event.channel} ${if (value is Reply.Success) toJson(value.value) else format(value)}")
        }
    }

    companion object {
        fun format(reply: Reply): String = when (reply) {
            is Reply.Success -> "reply ${toJson(reply.value)}"
            is Reply.Error -> "error ${reply.code} ${toJson(reply.message)} ${toJson(reply.details)}"
            Reply.NotImplemented -> "notImplemented"
            Reply.Timeout -> "timeout"
            Reply.EndOfStream -> "endOfStream"
            is Reply.UnknownChannel -> "unknownChannel ${reply.channel}"
        }

        /** JSON as the standard codec delivers it: maps, lists, strings, Int or Long or Double, booleans, null. */
        fun toValue(element: JsonElement): Any? = when (element) {
            JsonNull -> null
            is JsonObject -> if (element.keys == setOf("\$type", "value")) {
                Typed(element.getValue("\$type").toString().toInt(), toValue(element.getValue("value")))
            } else element.mapValuesTo(HashMap()) { toValue(it.value) }
            is JsonArray -> element.mapTo(ArrayList()) { toValue(it) }
            is JsonPrimitive -> when {
                element.isString -> element.content
                element.booleanOrNull != null -> element.booleanOrNull
                else -> element.content.toIntOrNull() ?: element.content.toLongOrNull() ?: element.content.toDouble()
            }
        }

        fun toJson(value: Any?): JsonElement = when (value) {
            null -> JsonNull
            is Typed -> JsonObject(mapOf("\$type" to JsonPrimitive(value.type), "value" to toJson(value.value)))
            is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
            is Collection<*> -> JsonArray(value.map { toJson(it) })
            is ByteArray -> JsonPrimitive("<${value.size} bytes>")
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }
    }
}

/**
 * The console's session: the app runs in Robolectric's sandbox, so the session is run by its runner, with
 * real (native) graphics so that images are really decoded and encoded.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConsoleSession {
    @Test
    fun session() {
        DartSide.launch().use { Console(it, System.out).run(BufferedReader(InputStreamReader(System.`in`))) }
    }
}

fun main() {
    val result = JUnitCore().run(ConsoleSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
