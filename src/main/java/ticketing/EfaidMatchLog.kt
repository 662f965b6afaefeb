/*
 * Supplies a fixed log message saying an efaid matched and validity follows.
 */
package ticketing

internal object EfaidMatchLog : () -> String {

    override fun invoke() = "found efaid match. checking validity..."
}
