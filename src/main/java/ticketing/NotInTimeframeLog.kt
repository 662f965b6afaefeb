/*
 * Supplies a fixed log message saying the item is not valid in the timeframe.
 */
package ticketing

internal object NotInTimeframeLog : () -> String {

    override fun invoke() = "... not valid in the timeframe"
}
