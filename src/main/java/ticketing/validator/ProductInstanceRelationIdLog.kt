/*
 * Yields a constant message whenever called through the () -> Any interface.
 */
package ticketing.validator

internal object ProductInstanceRelationIdLog : () -> Any {
    override fun invoke() = "productinstancerelationid - fill up zones"
}
