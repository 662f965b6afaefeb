package app.stop

import app.geo.boundingBox
import app.geo.Coordinate2d
import gis.provider.source.ByteReader
import gis.provider.source.DataSource
import gis.provider.source.DataVersion
import gis.provider.source.TiledSource

class StopParser(
    stopSource: DataSource,
    private val dataVersion: DataVersion
) : TiledSource.Parser<Stop>(stopSource) {
    private fun parseStops(bytes: ByteArray): List<Stop> {
        val reader = ByteReader(bytes)
        val stops = ArrayList<Stop>()
        while (reader.hasRemaining()) {
            // Stops come in blocks, each prefixed with the number of stops it holds
            val stopCount = (1..reader.readInt()).count()
            repeat(stopCount) {
                val stopNr = reader.readLengthPrefixedString()
                val name = reader.readLengthPrefixedString()
                val omc = reader.readInt()
                // Coordinates are stored as integers in hundredths, so 12345 becomes 123.45.
                val coord = Coordinate2d(reader.readInt() / 100.0, reader.readInt() / 100.0)

                val nets = (1..reader.readUnsignedByte()).map {
                    // Net names are a fixed three characters, stored lowercased.
                    val net = reader.readString(3)
                    val zones = (1..reader.readUnsignedByte()).map {
                        reader.readInt()
                    }
                    Stop.Net(net.lowercase(), zones)
                }

                var isTransferStation = false
                val areas = (1..reader.readShort()).map {
                    val areaNr = reader.readLengthPrefixedString()
                    val areaName = reader.readLengthPrefixedString()
                    val areaLevel = reader.readShort()
                    val areaElevation = reader.readShort()
                    // Reassigned for each area, so the last area's flag decides.
                    isTransferStation = reader.readUnsignedByte() == 1
                    val geometry = (1..reader.readUnsignedByte()).map {
                        val lon = reader.readInt() / 100.0
                        val lat = reader.readInt() / 100.0
                        Coordinate2d(lon, lat)
                    }
                    val boundingBox = geometry.boundingBox()
                    val areaGeometry = Geometry.create(geometry)

                    Area(areaNr, areaName, areaLevel, areaElevation, areaGeometry, boundingBox)
                }

                // Each stop needs at least one area; union absorbs the repeated first box.
                val boundingBox = areas.fold(areas[0].boundingBox) { box, area -> box.union(area.boundingBox) }

                stops.add(Stop(stopNr, name, omc, isTransferStation, coord, nets, areas, boundingBox))
            }
        }

        return stops
    }

    override fun parseInfos(byteArray: ByteArray): List<Stop> =
        if (dataVersion.format == 5) {
            parseStops(byteArray)
        } else {
            logger.warn { "Unknown STOP_AREA format value '${dataVersion.format}'" }
            emptyList()
        }
}
