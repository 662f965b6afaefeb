package gis.provider.source

import app.beacons.BeaconIndex
import app.files.FileProvider
import app.stop.StopFinder
import geo.regions.CoordContainer

/** The GIS data: its version, the beacons, the stop areas, the link areas and further files. */
interface DataProvider {
    val dataVersion: DataVersion
    val beacons: BeaconIndex
    val stopAreas: StopFinder
    val linkAreas: CoordContainer
    val genericFiles: FileProvider
}
