/*
 * Lazy log message giving the stop's global id and the coordinate searched near, when no matching
 * stop is found there.
 */
package app.controller

import app.geo.Coordinate

private class LogStopNotFound(private val stop: Stop,
                              private val coordinate: Coordinate) : () -> Any {
    override fun invoke() =
            "Could not find stop '${stop.globalId}' near specified coordinate $coordinate"
}
