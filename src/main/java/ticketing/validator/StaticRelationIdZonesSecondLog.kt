/*
 * Returns text identical to StaticRelationIdZonesLog, but as a distinct object.
 */
package ticketing.validator

internal object StaticRelationIdZonesSecondLog : () -> Any {
    override fun invoke() = "staticrelationid - fill up zones"
}
