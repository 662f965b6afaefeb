// Stand-in for Google Play services location (com.google.android.gms:play-services-location), which
// runs only against the Play services app. Only the members this project calls are here; they hand
// on to the platform's android.location.LocationManager (GPS provider), which Robolectric can feed.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task

/**
 * Routes fused-location calls to the platform GPS provider, keeping one platform listener per
 * callback so that re-requesting or removing can unregister it.
 */
object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val intervalMillis: Long, val priority: Int, val waitForAccurateLocation: Boolean) {
    class Builder(private val intervalMillis: Long) {
        private var priority = Priority.PRIORITY_HIGH_ACCURACY
        private var wait = false
        fun setPriority(priority: Int) = apply { this.priority = priority }
        fun setWaitForAccurateLocation(wait: Boolean) = apply { this.wait = wait }
        fun build() = LocationRequest(intervalMillis, priority, wait)
    }
}

class LocationAvailability(val isLocationAvailable: Boolean)

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationAvailability(availability: LocationAvailability) {}
    open fun onLocationResult(result: LocationResult) {}
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /**
     * Uses only the request's interval. Priority and waitForAccurateLocation are ignored, unlike
     * Play services, which picks its sources by priority.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) = callback.onLocationResult(LocationResult(listOf(location)))
            override fun onProviderEnabled(provider: String) = callback.onLocationAvailability(LocationAvailability(true))
            override fun onProviderDisabled(provider: String) = callback.onLocationAvailability(LocationAvailability(false))
        }
        listeners.put(callback, listener)?.let { manager.removeUpdates(it) }
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, looper)
        return Task.done(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Task.done(null)
    }

    /**
     * The priority argument is ignored as well, and the GPS provider always answers.
     */
    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location?> {
        val task = Task<Location?>()
        val signal = CancellationSignal()
        token?.onCanceled { signal.cancel() }
        manager.getCurrentLocation(LocationManager.GPS_PROVIDER, signal, { it.run() }) { task.succeed(it) }
        return task
    }
}
