/*
 * Returns the same literal message on every invocation, with no state held.
 */
package ticketing.validator

internal object StaticRelationIdZonesLog : () -> Any {
    override fun invoke() = "staticrelationid - fill up zones"
}
