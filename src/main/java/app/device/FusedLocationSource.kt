package app.device

import android.annotation.SuppressLint
import android.os.Looper
import app.logging.Logger
import app.logging.LoggerFactory
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal class FusedLocationSource(
    private val context: Environment,
    val update: (SystemLocation) -> Unit
) {

    /**
     * Results arriving after stopUpdates are dropped while this is false.
     */
    private var active = false

    private val logger: Logger by lazy { LoggerFactory.getLogger("SystemLocationProvider") }
    private val client: v6.c_2 = v6.g_2.a(context.context)

    /**
     * The builder argument is the update interval in milliseconds, here 1000.
     */
    private val request = LocationRequest.Builder(1000).apply {
        j(100)
        k(true)
    }.a()

    private var callback: v6.f_2 = object : v6.f_2() {
        override fun a(availability: LocationAvailability) {
            logger.info { "onLocationAvailability changed to ${availability.f()}" }
        }

        // Results are ignored while inactive, and also when they carry no location.
        override fun b(result: LocationResult) {
            if (!active) {
                return
            }
            val location = result.f()
            if (location == null) {
                logger.info { "onLocationResult: LocationResult has no location" }
                return
            }
            update(location.toLocationSample())
        }
    }

    @SuppressLint("MissingPermission")
    fun startUpdates() {
        // This is set before registering so that the first result is not dropped.
        active = true

        // Updates are delivered on the main looper.
        client.e(
            request,
            callback,
            Looper.getMainLooper()
        )
    }

    fun stopUpdates() {
        active = false
        client.c(callback)
    }

    @SuppressLint("MissingPermission")
    suspend fun getCurrentLocation(): SystemLocation {
        val cancellationTokenSource = z6.b_2()
        // The caller stays suspended until a fix or an error arrives. Cancelling the coroutine
        // cancels the token, which abandons the platform request.
        return suspendCancellableCoroutine { continuation ->

            continuation.invokeOnCancellation { cancellationTokenSource.a() }

            client.b(Priority.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.b())
                .g { location ->
                    if (continuation.isActive && location != null) {
                        continuation.resume(location.toLocationSample())
                    }
                }
                .e { exception ->
                    if (continuation.isActive) {
                        // A failure cancels the coroutine with the exception as the cause. The
                        // isActive check prevents completing it twice.
                        continuation.cancel(exception)
                    }
                }
        }
    }
}
