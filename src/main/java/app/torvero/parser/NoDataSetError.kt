/*
 * Formats the message for a line and direction with no data set.
 */
package app.torvero.parser

@Suppress("FunctionName")
internal fun NoDataSetError(lineIndex: Int, directionIndex: Int): String {
	return "No data set found for lineId=$lineIndex directionId=$directionIndex"
}
