package app.stop

import app.geo.BoundingBox
import app.geo.Coordinate2d

/**
 * Represents a public transport stop.
 *
 * Properties:
 *  - nets: Nets including the zones that this stop uses
 *  - areas: Areas that this stop belongs to
 *  - boundingBox: Union of the bounding boxes of [areas]
 */
data class Stop(
    val id: String,
    val name: String,
    val omc: Int,
    val isTransferStation: Boolean,
    val coord: Coordinate2d,
    val nets: List<Net>,
    val areas: List<Area>,
    val boundingBox: BoundingBox
) {
    /**
     * @property name Net name
     * @property zones Zone numbers
     */
    data class Net(val name: String, val zones: List<Int>)
}
