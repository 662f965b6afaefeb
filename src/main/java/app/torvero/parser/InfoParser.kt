package app.torvero.parser

import app.beacon.ByteReader

/** Parses the payload of one protocol version of a vehicle's advertisement. */
interface InfoParser {
    fun parse(reader: ByteReader): Line?
}
