// Stand-in for the app's Dart side (the Flutter UI can't run here): it launches the app's start activity
// under Robolectric with the backend stand-in on loopback, sends method calls over the engine's channels as
// Dart would, idles the main looper until each is answered, and keeps what the plugins send to Dart.
// It also plays the parts of Android that Robolectric leaves out: it runs the services the app starts
// and binds (one instance per declared service, made anew once it stopped itself), and feeds location fixes.
// Broadcasts reach the receivers the manifest declares; `tap` opens a posted notification, `press` presses
// one of its buttons, and the app can be put in the background and brought back.
package host

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import backend.Backend
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class DartSide private constructor(
    private val controller: ActivityController<out Activity>,
    val backend: Backend,
) : AutoCloseable {
    private val codec = StandardMethodCodec.INSTANCE

    val activity: Activity get() = controller.get()
    val engine: FlutterEngine get() = (activity as FlutterActivity).flutterEngine!!

    /** The app's services, created as Android would; each is bound to whoever binds its component. */
    private val services = HashMap<ComponentName, ServiceController<out Service>>()
    private var lastStart: Intent? = null

    /** The running instance of the service [type]. */
    fun <T : Service> service(type: Class<T>): T = type.cast(services.values.first { type.isInstance(it.get()) }.get())

    /** The phone's Bluetooth, on, with the app's scans fed by advertisements; its batch scans report as time runs (Bluetooth.kt). */
    val bluetooth = Bluetooth { idle(it) }

    /** What the plugins sent to Dart, in order. */
    val events: MutableList<Event> = CopyOnWriteArrayList()

    /** The exceptions that the app's handlers didn't catch, with their channels, in order. */
    val uncaught: MutableList<Pair<String, Exception>> = CopyOnWriteArrayList()

    private var inForeground = true

    init {
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services?.forEach {
            createService(ComponentName(app, it.name))
        }
        engine.dartExecutor.dartSide = { channel, message, callback ->
            events += decodeEvent(channel, message)
            callback?.reply(null)
        }
        engine.dartExecutor.uncaught = { channel, error -> uncaught += channel to error }
    }

    init {
        // The receivers that the manifest declares get the broadcasts sent to them.
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_RECEIVERS).receivers?.forEach {
            val receiver = Class.forName(it.name).getDeclaredConstructor().newInstance() as BroadcastReceiver
            app.registerReceiver(receiver, IntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        }
    }

    /** Calls [method] on [channel] as Dart does and waits (idling the main looper) for the reply. */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMillis: Long = 30_000): Reply {
        val answer = AtomicReference<ByteBuffer?>()
        val answered = AtomicBoolean(false)
        val message = codec.encodeMethodCall(MethodCall(method, arguments))
        val handled = engine.dartExecutor.dispatchMessageFromDart(channel, message) {
            answer.set(it)
            answered.set(true)
        }
        if (!handled) return Reply.UnknownChannel(channel)
        idleUntil(timeoutMillis) { answered.get() }
        if (!answered.get()) return Reply.Timeout
        val envelope = answer.get()?.let { codec.decodeEnvelope(it) } ?: return Reply.NotImplemented
        return if (envelope[0] == 0) Reply.Success(envelope.getOrNull(1))
        else Reply.Error(envelope[1] as String, envelope[2] as String?, envelope.getOrNull(3))
    }

    /** Sends [message] on the plain message channel [channel], as Dart's BasicMessageChannel does. */
    fun send(channel: String, message: Any?, timeoutMillis: Long = 30_000): Reply {
        val answer = AtomicReference<ByteBuffer?>()
        val answered = AtomicBoolean(false)
        val handled = engine.dartExecutor.dispatchMessageFromDart(channel, TypedCodec.encodeMessage(message)) {
            answer.set(it)
            answered.set(true)
        }
        if (!handled) return Reply.UnknownChannel(channel)
        idleUntil(timeoutMillis) { answered.get() }
        return if (answered.get()) Reply.Success(TypedCodec.decodeMessage(answer.get())) else Reply.Timeout
    }

    /** Feeds a location fix to the location manager as the GPS would, and lets the app take it in. */
    fun location(latitude: Double, longitude: Double, accuracy: Float = 10f) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // past the 1 s update interval
        idle(100)
    }

    private fun createService(component: ComponentName) {
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildService(Class.forName(component.className) as Class<Service>).create()
        services[component] = controller
        val intent = Intent().setComponent(component)
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindServiceForIntent(intent, component, controller.get().onBind(intent))
    }

    /** Delivers the start intents the app sent to its services; a service that stopped itself is made anew. */
    private fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach {
            it.value.destroy()
            createService(it.key)
        }
        while (true) {
            val intent = app.nextStartedService ?: break
            // Starting and binding both record the same intent: it is started once.
            if (intent === lastStart) continue
            lastStart = intent
            services[intent.component]?.withIntent(intent)?.startCommand(0, 1)
        }
    }

    /** Runs what is posted to the main looper for [millis], as time passes for the app. */
    fun idle(millis: Long) = idleUntil(millis) { false }

    private fun idleUntil(timeoutMillis: Long, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        val looper = shadowOf(Looper.getMainLooper())
        var last = System.currentTimeMillis()
        // The app's clock runs with the real one, so its delayed work falls due as it would.
        fun step() {
            val now = System.currentTimeMillis()
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - last))
            last = now
            bluetooth.reportBatches()
            // Task by task, so a service that a task starts runs before the tasks it posted (such as
            // the connection to it) run, as on Android.
            runServices()
            while (!looper.isIdle) {
                looper.runOneTask()
                runServices()
            }
        }
        while (true) {
            step()
            if (done() || System.currentTimeMillis() >= deadline) break
            Thread.sleep(5)
        }
        step()
    }

    private fun decodeEvent(channel: String, message: ByteBuffer?): Event {
        val envelope = message?.let { codec.decodeEnvelope(it) } ?: return Event(channel, Reply.EndOfStream)
        return Event(channel, if (envelope[0] == 0) Reply.Success(envelope.getOrNull(1))
        else Reply.Error(envelope[1] as String, envelope[2] as String?, envelope.getOrNull(3)))
    }

    /**
     * Taps the posted notification [id] as the user would: its content intent is sent, and an activity it
     * starts reaches the running start activity (single top) as a new intent.
     */
    fun tap(id: Int) {
        notification(id).contentIntent.send()
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let {
            controller.newIntent(it)
            foreground(true)
        }
        idle(100)
    }

    /** Presses the action button [index] (from 0) of the posted notification [id]: its intent is sent. */
    fun press(id: Int, index: Int) {
        val action = notification(id).actions?.getOrNull(index) ?: throw IllegalArgumentException("Notification $id has no button $index")
        action.actionIntent.send()
        idle(100)
    }

    private fun notification(id: Int) = notifications()[id] ?: throw IllegalArgumentException("No notification $id")

    /** The notifications that the app has posted and that are still shown, by id. */
    fun notifications(): Map<Int, android.app.Notification> =
        activity.getSystemService(NotificationManager::class.java)!!.activeNotifications.associate { it.id to it.notification }

    /**
     * Puts the app in the background (the start activity is stopped, and the system reports the process
     * as cached) or brings it back to the foreground (the activity starts again, the process is foreground).
     */
    fun foreground(visible: Boolean) {
        if (visible == inForeground) return
        inForeground = visible
        if (visible) controller.restart().resume() else controller.pause().stop()
        val process = ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid()
            processName = activity.packageName
            importance = if (visible) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
        idle(100)
    }

    override fun close() {
        if (inForeground) controller.pause().stop()
        controller.destroy()
        backend.close()
    }

    companion object {
        /** The app's start activity. */
        val START: Class<out Activity> = de.zenlevia.stoagmobileapp.MainActivity::class.java

        /** Starts the backend stand-in, grants the app's permissions and launches the start activity. */
        fun launch(): DartSide {
            val backend = Backend()
            val app = RuntimeEnvironment.getApplication()
            val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions ?: emptyArray()
            shadowOf(app).grantPermissions(*requested)
            return DartSide(Robolectric.buildActivity(START).setup(), backend)
        }
    }
}

/** A value of a plugin's own codec: its type byte and the value written behind it. */
data class Typed(val type: Int, val value: Any?)

/** The standard codec, plus [Typed] values for the type bytes that plugins' own codecs add. */
object TypedCodec : StandardMessageCodec() {
    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        if (value !is Typed) return super.writeValue(stream, value)
        stream.write(value.type)
        writeValue(stream, value.value)
    }

    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? =
        if ((type.toInt() and 0xff) < 128) super.readValueOfType(type, buffer) else Typed(type.toInt() and 0xff, readValue(buffer))
}

class Event(val channel: String, val value: Reply)

sealed class Reply {
    data class Success(val value: Any?) : Reply()
    data class Error(val code: String, val message: String?, val details: Any?) : Reply()
    object NotImplemented : Reply()
    object Timeout : Reply()
    object EndOfStream : Reply()
    data class UnknownChannel(val channel: String) : Reply()
}
