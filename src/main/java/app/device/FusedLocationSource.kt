/*
 * Gets device locations from the Google Play services fused location provider and converts each
 * one to a SystemLocation. startUpdates registers one shared callback for high-accuracy updates on
 * the main looper, which passes each result's newest location to update. stopUpdates clears the
 * active flag and unregisters that same callback. getCurrentLocation is a separate one-shot
 * request that suspends until the provider answers.
 */
package app.device

import android.annotation.SuppressLint
import android.os.Looper
import app.logging.Logger
import app.logging.LoggerFactory
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal class FusedLocationSource(
    private val context: Environment,
    val update: (SystemLocation) -> Unit
) {

    /**
     * Set before registering and cleared before unregistering, so results that arrive after
     * stopUpdates are dropped instead of forwarded.
     */
    private var active = false

    private val logger: Logger by lazy { LoggerFactory.getLogger("SystemLocationProvider") }
    private val client: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context.context)

    /**
     * Asks for updates about every 1000 ms at high accuracy, and lets the provider hold back an
     * early low-accuracy fix in favour of an accurate one.
     */
    private val request = LocationRequest.Builder(1000).apply {
        setPriority(Priority.PRIORITY_HIGH_ACCURACY)
        setWaitForAccurateLocation(true)
    }.build()

    /**
     * The same instance must reach both requestLocationUpdates and removeLocationUpdates, because
     * removal matches the callback it is given.
     */
    private var callback: LocationCallback = object : LocationCallback() {
        override fun onLocationAvailability(availability: LocationAvailability) {
            logger.info { "onLocationAvailability changed to ${availability.isLocationAvailable}" }
        }

        override fun onLocationResult(result: LocationResult) {
            if (!active) {
                return
            }
            // Only the last location of a batch is forwarded; a result without one is logged and
            // skipped.
            val location = result.lastLocation
            if (location == null) {
                logger.info { "onLocationResult: LocationResult has no location" }
                return
            }
            update(location.toLocationSample())
        }
    }

    @SuppressLint("MissingPermission")
    fun startUpdates() {
        active = true

        client.requestLocationUpdates(
            request,
            callback,
            Looper.getMainLooper()
        )
    }

    fun stopUpdates() {
        active = false
        client.removeLocationUpdates(callback)
    }

    @SuppressLint("MissingPermission")
    suspend fun getCurrentLocation(): SystemLocation {
        val cancellationTokenSource = CancellationTokenSource()
        // Cancelling the coroutine cancels the pending request through the token. The isActive
        // checks ignore listeners that fire after cancellation. A null location or a task failure
        // cancels the waiting coroutine with that exception.
        return suspendCancellableCoroutine { continuation ->

            continuation.invokeOnCancellation { cancellationTokenSource.cancel() }

            client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.token)
                .addOnSuccessListener { location ->
                    if (continuation.isActive) {
                        if (location != null) {
                            continuation.resume(location.toLocationSample())
                        } else {
                            continuation.cancel(IllegalStateException("No current location available"))
                        }
                    }
                }
                .addOnFailureListener { exception ->
                    if (continuation.isActive) {
                        continuation.cancel(exception)
                    }
                }
        }
    }
}
