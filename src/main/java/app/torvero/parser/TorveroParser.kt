package app.torvero.parser

import app.beacon.ByteReader
import app.files.FileProvider
import app.logging.LoggerFactory
import app.util.toHex
import kotlin.math.pow

@Suppress("PrivatePropertyName")
class TorveroParser(
	private val fileProvider: FileProvider,
	private val fallbackResolver: LineMappingTable?,
) : InfoParser {
	private val logger = LoggerFactory.getLogger("Torvero.ParserV0008")

	private val tableCache = mutableMapOf<String, DestinationTable>()

	private fun loadTable(customerId: String): DestinationTable? {
		val cached = tableCache[customerId]
		// A failed load returns null and is not cached, so the file is read again on the next call
		// with the same key.
		return cached ?: DestinationTable(customerId, fileProvider)?.also { tableCache[customerId] = it }
	}

	private fun findDestination(list: List<Destination>, id: Short, lineName: String): Destination? {
		// The search relies on the list being sorted by id, then lineName, as Destination.parse
		// does. If several entries share both, any one of them may be returned.
		val index = list.binarySearch {
			// Short minus Short is computed as Int, so the difference cannot overflow.
			val dest = it.id - id
			if (dest != 0) dest
			else it.lineName.compareTo(lineName)
		}
		return if (index < 0) null else list[index]
	}

	private val ranges = listOf(
		SymbolRange(IntRange(2300, 2399), "D"),
		SymbolRange(IntRange(2400, 2499), "R"),
		SymbolRange(IntRange(2500, 2599), "C"),
		SymbolRange(IntRange(2600, 2699), "R"),
		SymbolRange(IntRange(2700, 2799), "N"),
		SymbolRange(IntRange(2800, 2899), "I"),
		SymbolRange(IntRange(2900, 2909), "school_bus"),
		SymbolRange(IntRange(2910, 2919), "E"),
		SymbolRange(IntRange(2920, 2929), "S"),
		SymbolRange(IntRange(2930, 2939), "F"),
		NumberedSymbolRange(IntRange(4100, 4199), "E", 2),
		NumberedSymbolRange(IntRange(4200, 4299), "S", 2),
		NumberedSymbolRange(IntRange(4300, 4399), "D", 2),
		NumberedSymbolRange(IntRange(4400, 4499), "R", 2),
		NumberedSymbolRange(IntRange(4500, 4599), "C", 2),
		NumberedSymbolRange(IntRange(4600, 4699), "T", 2),
		NumberedSymbolRange(IntRange(4700, 4799), "N", 2),
		NumberedSymbolRange(IntRange(4800, 4899), "F", 2),
		NumberedSymbolRange(IntRange(4900, 4999), "", 2),
		NumberedSymbolRange(IntRange(6100, 6199), "E", 1),
		NumberedSymbolRange(IntRange(6200, 6299), "S", 1),
		NumberedSymbolRange(IntRange(6300, 6399), "D", 1),
		NumberedSymbolRange(IntRange(6400, 6499), "R", 1),
		NumberedSymbolRange(IntRange(6500, 6599), "C", 1),
		NumberedSymbolRange(IntRange(6600, 6699), "T", 1),
		NumberedSymbolRange(IntRange(6700, 6799), "N", 1),
		NumberedSymbolRange(IntRange(6800, 6899), "F", 1),
		NumberedSymbolRange(IntRange(6900, 6999), "", 1),
	)

	/**
	 * The first matching range wins. Plain ranges give the bare id, e.g. 2345 -> "2345".
	 */
	private fun symbolFor(lineId: Short): String? = ranges.firstOrNull { it.contains(lineId) }?.nameFor(lineId)

	override fun parse(reader: ByteReader): Line? {
		// Header layout: one byte each, then two big-endian shorts. Whatever follows is kept as
		// raw data.
		val customerId = reader.readUnsignedByte().toByte()

		val dataSetId = reader.readUnsignedByte().toByte()

		val lineId = reader.readShortBE()
		val directionId = reader.readShortBE()

		val lineName = symbolFor(lineId)
		if (lineName == null) {
			logger.warn { "Could not find line name. Bytes: ${reader.readAllBytes().toHex()}" }
			return null
		}

		// Byte 7 becomes "07". toByte makes values above 127 negative, e.g. 200 -> "-56".
		val table = loadTable(dataSetId.toString().padStart(2, '0'))
		if (table == null) {
			logger.warn { "Could not find data for line with name '$lineName'. Bytes: ${reader.readAllBytes().toHex()}" }
			return null
		}
		val data = findDestination(table.destinations, directionId, lineName)
		val dest = data?.text

		if (dest == null) {
			logger.warn { "Could not find direction for line with name '$lineName'. Bytes: ${reader.readAllBytes().toHex()}" }
			return null
		}

		return Line(
			name = lineName,
			direction = dest,
			bytes = reader.readAllBytes(),
			efaId = fallbackResolver?.lookup(lineName, dest)
		)
	}

	private data class Destination(val id: Short, val lineName: String, val text: String) {
		companion object {
			val comparator = Comparator<Destination> { x: Destination, y: Destination ->
				val nameCmp = x.id - y.id
				if (nameCmp != 0) {
					nameCmp
				} else {
					val lineCmp = x.lineName.compareTo(y.lineName)
					if (lineCmp != 0) {
						lineCmp
					} else {
						x.text.compareTo(y.text)
					}
				}
			}

			fun parse(content: String): List<Destination> {
				// Skip first line
				return content.lineSequence().drop(1).mapNotNull {
					val fields = it.split(';')
					// Lines with fewer than three fields are skipped and extra fields are ignored.
					// A non-numeric id throws, which the table loader turns into null.
					if (fields.size < 3) return@mapNotNull null
					return@mapNotNull Destination(
						id = fields[0].toShort(),
						lineName = fields[1],
						text = fields[2]
					)
				}.sortedWith(comparator).toList()
			}
		}
	}

	private class DestinationTable(val destinations: List<Destination>) {
		companion object {
			operator fun invoke(customerID: String, fileProvider: FileProvider): DestinationTable? {
				// Any failure, such as a missing file or a bad number, yields null.
				return try {
					val raw = fileProvider.readFile("torvero_0008_${customerID}_destinations.csv")!!
					DestinationTable(Destination.parse(raw))
				} catch (e: Throwable) {
					null
				}
			}
		}
	}

	private open class SymbolRange(private val range: IntRange, val symbol: String) {
		fun contains(lineId: Short): Boolean = lineId in range

		fun nameFor(lineId: Short): String = format(lineId)

		protected open fun format(lineId: Short): String = lineId.toString()
	}

	private class NumberedSymbolRange(range: IntRange, symbol: String, digits: Int) :
		SymbolRange(range, symbol) {
		/**
		 * With two digits the multiplier is 100, so 4123 -> "E23". With one digit 6205 -> "S5".
		 */
		private val multiplier = 10.0.pow(digits).toInt()

		override fun format(lineId: Short): String {
			return symbol + (lineId % multiplier)
		}
	}
}
