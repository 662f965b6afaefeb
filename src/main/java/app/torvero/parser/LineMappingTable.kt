/*
 * Loads a semicolon-separated text table and maps a lowercase line name and direction text to a
 * key of the form net:lineId::direction. Rows are parsed once, sorted by name and then direction
 * text, and searched with a binary search that uses the same ordering.
 */
package app.torvero.parser

import app.torvero.parser.LineMappingTable.Mapping
import java.util.Locale

class LineMappingTable(content: String) {
    private val mappings: List<Mapping>

    init {
        // each line: lineName;directionText;net;lineId[;direction]
        mappings = content.lineSequence()
            .map { line ->
                val parts = line.split(';')

                // Rows with fewer than four fields, such as blank lines, become null and are
                // filtered out; a fifth field is optional.
                when {
                    parts.size >= 4 -> Mapping(parts[0], parts[1], parts[2], parts[3], parts.getOrNull(4))
                    else -> null
                }
            }.filterNotNull()
            .sortedWith(Mapping.comparator)
            .toList()
    }

    private fun findMapping(lineName: String, directionText: String): Mapping? {
        // Only name and direction text take part in the comparator, so the other fields of the
        // probe are placeholders.
        val probe = Mapping(lineName, directionText, "", "", "")
        // Binary search is valid only because the list was sorted with this same comparator; with
        // duplicate name and direction pairs, any one of them may be returned.
        val index = mappings.binarySearch(probe, Mapping.comparator)

        return if (index >= 0) mappings[index] else null
    }
    
    fun lookup(lineName: String?, directionText: String?): String? =
        if (lineName == null || directionText == null) null else {
            // Lookup text is lowercased, but table rows are compared as loaded, so only rows
            // stored in lowercase can match.
            findMapping(lineName.lowercase(Locale.ROOT), directionText.lowercase(Locale.ROOT))?.toKey()
        }

    data class Mapping(val lineName: String, val directionText: String, val net: String, val lineId: String, val direction: String?) {
        companion object {
            val comparator: Comparator<Mapping> = Comparator { left, right ->
                val byName = left.lineName.compareTo(right.lineName)

                if (byName == 0) {
                    left.directionText.compareTo(right.directionText)
                } else {
                    byName
                }
            }
        }

        /**
         * For net "a", lineId "12" and direction "1" the key is "a:12::1"; with no direction it is
         * "a:12::".
         */
        fun toKey() = if (direction != null) {
            "$net:$lineId::$direction"
        } else {
            "$net:$lineId::"
        }
    }
}
