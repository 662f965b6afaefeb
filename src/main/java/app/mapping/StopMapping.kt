/*
 * Converts between stop representations. Event.StopInfo becomes a controller Stop, and a stop
 * response becomes an Event.StopInfo.
 */
package app.mapping

import app.controller.Stop
import app.stop.Stop as StopResponse
import app.tracking.Event

/**
 * Parent values win over the stop's own values. For example, if parentName is null and name is
 * "X", the Stop is named "X". If both values are null, an IllegalArgumentException is thrown.
 */
fun Event.StopInfo.toStop(): Stop {
    return Stop(
        name = parentName ?: name ?: throw IllegalArgumentException("Provided StopInfo must have either `parentName` or `name` set!"),
        globalId = parentId ?: stopId ?: throw IllegalArgumentException("Provided StopInfo must have either `parentId` or `id` set!"),
        lat = coordinate?.lat,
        lon = coordinate?.lon,
    )
}

/**
 * The response's id and name fill both the own and parent fields, so toStop on the result gives
 * back that same id and name.
 */
fun StopResponse.fromResponse(): Event.StopInfo {
    return Event.StopInfo(
        stopId = id,
        parentId = id,
        name = name,
        parentName = name,
        omc = omc,
        nets = nets.map {
            Event.StopInfo.Net(
                name = it.name,
                zones = it.zones
            )
        },
        coordinate = coord.toCoordinate(),
        isTransferStation = isTransferStation
    )
}
