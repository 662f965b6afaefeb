/*
 * Registers for GPS updates at construction when when-in-use permission is held and turns listener
 * events into permission-level and accuracy pairs for callback. stop() unregisters the listener.
 */
package net.belteria.common.util

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import app.device.Environment

class LocationTracker(val context: Environment, val callback: (LocationPermissions.PermissionLevel, LocationPermissions.Accuracy)-> Unit) {
    private val locationManager =
        context.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // A location fix is reported only while precise permission is lacking; the level then
            // follows whether GPS is enabled.
            if(lacksLocationPermission(context)){
                callback(
                    if (isGpsEnabled(context)) LocationPermissions.PermissionLevel.ALWAYS
                    else LocationPermissions.PermissionLevel.DENIED,
                    LocationPermissions.Accuracy.COARSE
                )
            }
        }

        // Turning the provider off or on maps straight to DENIED or ALWAYS with FINE accuracy,
        // without checking permissions.
        override fun onProviderDisabled(provider: String) {
            callback(LocationPermissions.PermissionLevel.DENIED, LocationPermissions.Accuracy.FINE)
        }

        override fun onProviderEnabled(provider: String) {
            callback(LocationPermissions.PermissionLevel.ALWAYS, LocationPermissions.Accuracy.FINE)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }
    }

    init {
        // Without this permission at construction, no updates are registered and callback never
        // fires.
        if(LocationPermissions.hasPermission(context, LocationPermissions.PermissionLevel.WHEN_IN_USE)){
            // Asks for updates at least 60 000 ms and 5 metres apart.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                60_000,
                5f,
                listener
            )
        }
    }

    fun stop(){
        locationManager.removeUpdates(listener)
    }
}
