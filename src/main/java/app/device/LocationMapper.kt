/*
 * Maps an Android Location to a SystemLocation, reading the mock flag through the API that the
 * running SDK provides.
 */
package app.device

import android.location.Location
import android.os.Build
import app.geo.Coordinate
import java.util.Date

/**
 * A speed of zero or less becomes null, and time is epoch milliseconds wrapped in a Date.
 */
fun Location.toLocationSample() =
    SystemLocation(
        wgs84 = Coordinate(latitude, longitude).round(),
        accuracy = accuracy.toDouble(),
        speed = if (speed > 0) speed.toDouble() else null,
        timeStamp = DateTime(Date(time)),
        isMockLocation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock()
        else @Suppress("DEPRECATION") isFromMockProvider
    )
