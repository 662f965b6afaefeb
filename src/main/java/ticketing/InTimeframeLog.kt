/*
 * Supplies a fixed log message saying the item is valid in the timeframe.
 */
package ticketing

internal object InTimeframeLog : () -> String {

    override fun invoke() = "... valid in the timeframe"
}
