/*
 * A stateless singleton returning one constant message whenever it is invoked.
 */
package ticketing.validator

internal object TicketWithoutRelationIdLog : () -> Any {
    override fun invoke() = "ticket without relationid option -> just take the first child"
}
