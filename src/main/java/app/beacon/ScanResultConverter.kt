/*
 * Converts a stop search result into tracking stop infos: either only the first stop's first area,
 * or every area of every stop sorted by distance. Both read distances as a grid indexed by stop,
 * then by area.
 */
package app.beacon

import app.stop.StopSearchResult
import app.tracking.Event

fun StopSearchResult.firstBeacon(): Event.StopInfo? =
    if (stops.isNotEmpty())
    {
        val firstStop = stops[0]
        // Assumes the first stop has at least one area and distances[0] at least one entry;
        // otherwise indexing throws.
        val firstArea = firstStop.areas[0]
        val distance = distances[0][0].toDouble()
        Event.StopInfo(firstArea.id, firstStop.id, firstArea.name, firstStop.name,
            distance, firstArea.level.toInt(), firstStop.omc, firstStop.nets.map { Event.StopInfo.Net(it.name, it.zones) },
            firstStop.coord.toCoordinate(), firstStop.isTransferStation)
    }
    else null

fun StopSearchResult.toBeacons(): List<Event.StopInfo> =
    if (stops.isNotEmpty())
    {
        // The capacity is the total area count, so stops with 2 and 3 areas give 5.
        ArrayList<Event.StopInfo>(stops.fold(0) { s, stop -> s + stop.areas.size }).apply {
            stops.forEachIndexed { i, stop ->
                stop.areas.forEachIndexed { j, area ->
                    val distance = distances[i][j].toDouble()
                    add(Event.StopInfo(area.id, stop.id, area.name, stop.name,
                        distance, area.level.toInt(), stop.omc, stop.nets.map { Event.StopInfo.Net(it.name, it.zones) },
                        stop.coord.toCoordinate(), stop.isTransferStation))
                }
            }
            sortBy(Event.StopInfo::distance)
        }
    }
    else emptyList()
