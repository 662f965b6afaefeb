package app.torvero.parser

import app.beacon.ByteReader
import app.device.JsonProvider
import app.files.FileProvider
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.logging.Logger
import app.logging.LoggerFactory
import app.util.toHex

/**
 * @param fileProvider used to open specific line data to resolve customerId and line information.
 */
class TorveroParser2(private val fileProvider: FileProvider) : InfoParser {
    private val logger: Logger = LoggerFactory.getLogger("Torvero.ParserV0010")

    private val sourceCache: MutableMap<String, ParserStrategy> = mutableMapOf()

    override fun parse(reader: ByteReader): Line? {
        val info = readInfo(reader)
        val source = sourceFor(info.customerID)

        if (source == null) {
            logger.warn { "No dataSource for customerId specified! $info" }
            return null
        }

        return source.parse(info)
    }

    /**
     * Returns data source for the specified [customerId].
     */
    private fun sourceFor(customerId: String): ParserStrategy? {
        // Only constructed strategies are cached, so each data file is read and decoded at most
        // once per parser. A strategy whose file was empty stays cached with null data and keeps
        // returning null.
        if (sourceCache.containsKey(customerId)) {
            return sourceCache[customerId]
        }

        // The else branch returns from sourceFor before caching, so an unknown customer id is
        // never stored and is looked up again on every message.
        val parser = when (customerId) {
            "05" -> DataSource05(fileProvider)
            "07" -> DataSource07(fileProvider)
            else -> return null
        }

        sourceCache[customerId] = parser
        return parser
    }

    /**
     * Reads the necessary information from the [reader]: the stop request byte, the customer id byte
     * and four 16-bit values (line number, destination, stop and vehicle).
     */
    private fun readInfo(reader: ByteReader): VehicleInfo {
        // Stored as a signed Byte, so 255 is kept as -1.
        val haltewunsch = reader.readUnsignedByte().toByte()
        // The unsigned byte is narrowed to a signed Byte before formatting, so 5 becomes "05" and
        // 7 becomes "07", but 200 becomes "-56". Ids of 10 to 127 are left unpadded.
        val customerId = reader.readUnsignedByte().toByte().toString().padStart(2, '0')
        // Each value is an unsigned little-endian 16-bit field in 0..65535. For example, the bytes
        // 0x34 0x12 give 4660.
        val lineNumber = reader.readUnsignedShortLE()
        val destinationId = reader.readUnsignedShortLE()
        val stopId = reader.readUnsignedShortLE()
        val vehicleId = reader.readUnsignedShortLE()
        return VehicleInfo(
                haltewunsch,
                customerId,
                lineNumber,
                destinationId,
                stopId,
                vehicleId
        ).also { info ->
            info.bytes = reader.bytes
        }
    }

    private class VehicleInfo(
            val stopRequest: Byte,
            val customerID: String,
            val lineNumber: Int,
            val destinationId: Int,
            val stopId: Int,
            val vehicleId: Int) {
        /**
         * This is set in readInfo right after construction. toString reads it, so logging an
         * instance before that would throw.
         */
        lateinit var bytes: ByteArray

        /**
         * The raw bytes are left out of equality. Two infos with the same decoded fields are equal
         * even if their bytes differ.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is VehicleInfo) return false

            if (stopRequest != other.stopRequest) return false
            if (customerID != other.customerID) return false
            if (lineNumber != other.lineNumber) return false
            if (destinationId != other.destinationId) return false
            if (stopId != other.stopId) return false
            if (vehicleId != other.vehicleId) return false

            return true
        }

        /**
         * This uses the same fields as equals, so equal instances hash alike.
         */
        override fun hashCode(): Int {
            var result = stopRequest.toInt()
            result = 31 * result + customerID.hashCode()
            result = 31 * result + lineNumber
            result = 31 * result + destinationId
            result = 31 * result + stopId
            result = 31 * result + vehicleId
            return result
        }

        override fun toString(): String =
            "Info(" +
                    "haltewunsch=$stopRequest, " +
                    "customerID='$customerID', " +
                    "lineNumberID=$lineNumber, " +
                    "destinationId=$destinationId, " +
                    "stopID=$stopId, " +
                    "vehicleID=$vehicleId" +
                    ", bytes=${bytes.toHex()}" +
                    ")"
    }

    private interface ParserStrategy {
        fun parse(info: VehicleInfo): Line?
    }

    private class DataSource05(fileProvider: FileProvider) : ParserStrategy {
        private val logger: Logger = LoggerFactory.getLogger("Torvero.ParserV0010.05")

        private val data: Data? = run {
            val dataFile = fileProvider.readFile("torvero_0010_05_data.json")

            if (dataFile.isNullOrEmpty()) {
                logger.warn { "Could not read file 'torvero_0010_05_data.json'" }
                null
            } else {
                // Malformed JSON throws out of the constructor and through parse. Nothing is
                // cached then, so the next message for this customer tries the file again.
                JsonProvider.json.decodeFromString(Data.serializer(), dataFile)
            }
        }

        override fun parse(info: VehicleInfo): Line? {
            if (data == null) return null

            val lineData = data.findLine(info.lineNumber)
            if (lineData == null) {
                logger.warn { "Could not find Line for $info." }
                return null
            }

            val directionData = data.findDirection(info.destinationId, lineData)
            if (directionData == null) {
                logger.warn { "Could not find direction for $info" }
                return null
            }

            // A missing stop is not an error here. The line is still returned with a null stop.
            val destinationData = data.findDestination(info.stopId)

            return Line(
                    name = lineData.text,
                    direction = directionData.text,
                    nextStop = destinationData?.text,
                    vehicleId = info.vehicleId.toString(),
                    services = info.stopRequest,
                    efaId = directionData.lookupKey(),
                    bytes = info.bytes,
            )
        }

        @Serializable
        @SerialName("com.example.tracking.providers.vehicleInfo.torvero.ParserV0010.DataSource05.Data")
        data class Data(
                val directions: List<Direction>,
                val lines: List<Line>,
                val destinations: List<Destination>,
        ) {
            /**
             * Finds the direction for the given [line] and [zielNr].
             *
             * If several directions match and they differ in [Direction.richtung], the first one is returned
             * with an empty richtung.
             */
            fun findDirection(zielNr: Int, line: Line): Direction? {
                // A direction must match the destination number and also the line's operating
                // branch and line, since a zielNr alone can repeat across lines.
                val matchingDirections = directions.filter { it.zielNr == zielNr && it.betriebszweig == line.efaBetriebszweig && it.linie == line.efaLinie }
                if (matchingDirections.isEmpty()) {
                    return null
                }

                if (matchingDirections.size == 1) {
                    return matchingDirections[0]
                }

                val first = matchingDirections[0]
                // All matches share the same richtung: the first one is unambiguous.
                if (matchingDirections.all { it.richtung == first.richtung }) {
                    return first
                }

                // When the matches disagree, richtung is cleared, so the lookup key ends in "::"
                // with nothing after it.
                return first.copy(richtung = "")
            }

            fun findLine(lineNumber: Int): Line? {
                return lines.find { it.linienNr == lineNumber }
            }

            /**
             * Gets the destination for the specified station id [hstNr].
             */
            fun findDestination(hstNr: Int): Destination? {
                return destinations.find { it.hstNr == hstNr }
            }

            @Serializable
            @SerialName("com.example.tracking.providers.vehicleInfo.torvero.ParserV0010.DataSource05.Data.Destination")
            data class Destination(
                    val hstNr: Int,
                    val text: String,
                    val efaHstNr: Int,
                    val ort: String,
            )

            @Serializable
            @SerialName("com.example.tracking.providers.vehicleInfo.torvero.ParserV0010.DataSource05.Data.Direction")
            data class Direction(
                    val teilnetz: String,
                    val betriebszweig: Int,
                    val linie: String,
                    val richtung: String,
                    val strLiVar: String,
                    val zielNr: Int,
                    val text: String,
                    val zusatz: String,
            ) {
                fun lookupKey(): String {
                    // Betriebszweig and linie are joined with no separator. For example, teilnetz
                    // "a", betriebszweig 3, linie "12" and richtung "H" give "a:312::H".
                    return "$teilnetz:$betriebszweig$linie::$richtung"
                }
            }

            @Serializable
            @SerialName("com.example.tracking.providers.vehicleInfo.torvero.ParserV0010.DataSource05.Data.Line")
            data class Line(
                    val linienNr: Int,
                    val text: String,
                    val efaBetriebszweig: Int,
                    val efaLinie: String,
            )
        }
    }

    private class DataSource07(fileProvider: FileProvider) : ParserStrategy {
        private val logger: Logger = LoggerFactory.getLogger("Torvero.ParserV0010.07")

        private val data: Data? = run {
            val dataFile = fileProvider.readFile("torvero_0010_07_data.json")

            if (dataFile.isNullOrEmpty()) {
                logger.warn { "Could not read file 'torvero_0010_07_data.json'" }
                null
            } else {
                JsonProvider.json.decodeFromString(Data.serializer(), dataFile)
            }
        }

        override fun parse(info: VehicleInfo): Line? {
            if (data == null) return null

            // The map keys are the plain decimal form of the 16-bit value, with no padding, so 42
            // is looked up as "42".
            val lineNumber = data.lineNumbers[info.lineNumber.toString()]
            if (lineNumber == null) {
                logger.warn { "Could not find Line for $info." }
                return null
            }

            val direction = data.directions[info.destinationId.toString()]
            if (direction == null) {
                logger.warn { "Could not find direction for $info" }
                return null
            }

            // A missing line id does not reject the message. The lookup is simply null.
            val lookup = data.lineIds[info.lineNumber.toString()]
            val vehicleNumber = info.vehicleId.toString()
            // This source has no stop data, so stop is always null.
            val stop = null

            return Line(
                    name = lineNumber,
                    direction = direction,
                    nextStop = stop,
                    vehicleId = vehicleNumber,
                    services = info.stopRequest,
                    efaId = lookup,
                    bytes = info.bytes,
            )
        }

        @Serializable
        @SerialName("com.example.tracking.providers.vehicleInfo.torvero.ParserV0010.DataSource07.Data")
        data class Data(
                val lineNumbers: Map<String, String>,
                val lineIds: Map<String, String>,
                val directions: Map<String, String>,
        )
    }
}
