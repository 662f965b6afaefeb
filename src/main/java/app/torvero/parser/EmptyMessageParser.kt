/*
 * Stands in for unknown protocol versions and always returns null.
 */
package app.torvero.parser

import app.beacon.ByteReader

object EmptyMessageParser : InfoParser {
    override fun parse(reader: ByteReader): Line? {
        return null
    }
}
