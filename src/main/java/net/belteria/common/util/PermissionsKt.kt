/*
 * Checks and requests the runtime permissions that location tracking and notifications need. The
 * checks compare ContextCompat results with PERMISSION_GRANTED and take the API level into
 * account. Each request function returns true at once when nothing is missing. Otherwise it
 * suspends the caller, stores the continuation with RequestPermissionActivity, and starts that
 * activity with the permission name in the "Permissions" extra. The caller stays suspended until
 * that stored continuation is resumed.
 */
package net.belteria.common.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.device.Environment
import kotlin.coroutines.suspendCoroutine
import app.logging.LoggerFactory

private val log = LoggerFactory.getLogger("Permissions")

private fun hasPermission(
    context: Context,
    permission: String,
) = ContextCompat.checkSelfPermission(
    context,
    permission,
) == PackageManager.PERMISSION_GRANTED

/**
 * Every level needs fine location; ALWAYS also needs background location from API 29 on.
 */
fun hasLocationPermission(
    environment: Environment,
    permission: LocationPermissions.PermissionLevel,
): Boolean {
    // Example: ALWAYS on API 28 with fine location granted gives true, because the SDK_INT < Q
    // test short-circuits before background location is checked.
    return hasPermission(
        environment.context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) && (permission != LocationPermissions.PermissionLevel.ALWAYS || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        hasPermission(environment.context, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
}

private fun hasNotificationPermission(context: Context): Boolean {
    // notification permission only has to be granted from API 33 on
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        true
    } else {
        hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)
    }
}

/**
 * Looks only at fine location, whatever level is wanted, so it can return false while
 * hasLocationPermission with ALWAYS also returns false.
 */
fun lacksLocationPermission(
    environment: Environment,
): Boolean {
    return !hasPermission(
        environment.context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    )
}

fun isGpsEnabled(
    environment: Environment,
): Boolean {
    val locationManager = environment.context.getSystemService(Context.LOCATION_SERVICE)
            as LocationManager
    // Only the GPS provider is asked; network-based location being on does not make this true.
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
}

suspend fun requestLocationPermission(
    environment: Environment,
    permission: LocationPermissions.PermissionLevel,
): Boolean {
    val hasPermissions = hasLocationPermission(
        environment, permission
    )

    log.info { "hasPermissions: $hasPermissions" }

    // Returning here keeps the permission activity from being launched when nothing is missing.
    if (hasPermissions) return true

    // The continuation is stored before startActivity, so it is already in place when the activity
    // can first report a result.
    return suspendCoroutine { continuation ->
        RequestPermissionActivity.setPendingContinuation(continuation)
        val intent = Intent(
            environment.context,
            RequestPermissionActivity::class.java
        ).apply {
            // Fine location is requested whatever level was passed.
            putExtra("Permissions", Manifest.permission.ACCESS_FINE_LOCATION)
            // Starting an activity from a context that is not an activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        environment.context.startActivity(intent)
    }
}

suspend fun LocationPermissions.Companion.requestNotificationPermission(
    context: Context,
): Boolean {
    // notification permission only has to be requested from API 33 on
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        return true
    }

    if (hasNotificationPermission(context)) {
        return true
    }

    // Same suspend-and-launch pattern as the location request, with the notification permission in
    // the extra.
    return suspendCoroutine { continuation ->
        RequestPermissionActivity.setPendingContinuation(continuation)
        val intent = Intent(
            context,
            RequestPermissionActivity::class.java
        ).apply {
            putExtra("Permissions", Manifest.permission.POST_NOTIFICATIONS)
            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        context.startActivity(intent)
    }
}
