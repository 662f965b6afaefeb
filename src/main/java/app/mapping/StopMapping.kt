package app.mapping

import app.controller.Stop
import app.response.StopResponse
import app.tracking.Event

/**
 * Parent name and id win over the stop's own; throws IllegalArgumentException when both of a pair
 * are null.
 */
fun Event.StopInfo.toStop(): Stop {
    return Stop(
        name = parentName ?: name ?: throw IllegalArgumentException("Provided StopInfo must have either `parentName` or `name` set!"),
        id = parentId ?: id ?: throw IllegalArgumentException("Provided StopInfo must have either `parentId` or `id` set!"),
        latitude = coordinate?.lat,
        longitude = coordinate?.lon,
    )
}

fun StopResponse.fromResponse(): Event.StopInfo {
    // id and name each fill two fields: id and idc, name and nice.
    return Event.StopInfo(
        id = id,
        idc = id,
        name = name,
        nice = name,
        omc = omc,
        nets = nets.map {
            Event.StopInfo.Net(
                name = it.name,
                zones = it.zones
            )
        },
        coordinate = coord.copy(),
        isTransferStation = isTransferStation
    )
}
