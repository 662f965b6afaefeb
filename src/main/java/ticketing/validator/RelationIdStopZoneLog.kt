/*
 * Each call returns the same literal text; nothing is captured or computed.
 */
package ticketing.validator

internal object RelationIdStopZoneLog : () -> Any {
    override fun invoke() = "handle relationIdStopZoneOption"
}
