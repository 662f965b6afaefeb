/*
 * Checks the header of a raw advertisement payload and hands the rest to a parser chosen by
 * protocol version. The first two bytes must be the fixed identifier and the next two give the
 * version. Parsers are built on first use and cached per version, so mapping tables and the
 * unknown-version warning are loaded or logged once per version.
 */
package app.torvero.parser

import app.beacon.ByteReader
import app.files.FileProvider
import app.logging.LoggerFactory

class MessageParser(private val fileProvider: FileProvider) {
    /**
     * Cache of parsers keyed by protocol version; it also stores the empty parser for unknown
     * versions.
     */
    private val parsers: MutableMap<Int, InfoParser> = mutableMapOf()
    private val logger = LoggerFactory.getLogger("Torvero.Parser")

    fun parse(bytes: ByteArray): Line? {
        return when {
            // Four bytes are the minimum for the big-endian identifier and version shorts.
            bytes.size < 4 -> {
                logger.warn { "Insufficient number of bytes" }
                null
            }
            else -> {
                val reader = ByteReader(bytes)
                // every message starts with a fixed identifier followed by the protocol version
                val identifier = reader.readShortBE().toInt()

                // Any other identifier leaves the message unparsed, and the result is null.
                if (identifier == 0x787D) {
                    val version = reader.readShortBE().toInt()
                    val parser = getParser(version)

                    // The reader is already positioned after the four header bytes.
                    parser.parse(reader)
                } else {
                    logger.warn { "Identifier do not match! ($identifier should be ${0x787D}" }
                    null
                }
            }
        }
    }

    /**
     * Versions 8 and 10 read the same mapping file; a missing or empty file gives null, and the
     * parser then gets no table.
     */
    private fun loadMappingTable(version: Int): LineMappingTable? = when (version) {
        8, 10 -> {
            val content = fileProvider.readFile("torvero_0008_000A_mapping.csv")

            if (content.isNullOrEmpty()) {
                null
            } else {
                LineMappingTable(content)
            }
        }

        else -> null
    }

    private fun getParser(version: Int): InfoParser {
        // getOrPut stores the result even for unknown versions, so a second message with version
        // 99 reuses the empty parser without logging again.
        return parsers.getOrPut(version) {
            when (version) {
                8 -> TorveroParser(fileProvider, loadMappingTable(version))
                10 -> TorveroParser(fileProvider, loadMappingTable(version))
                16 -> TorveroParser2(fileProvider)
                149 -> StopTimetableParser()
                else -> {
                    logger.warn { "Could not find Parser for protocol version $version" }
                    EmptyMessageParser
                }
            }
        }
    }
}
