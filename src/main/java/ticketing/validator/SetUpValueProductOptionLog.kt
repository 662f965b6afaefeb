/*
 * Formats the whole pair with Pair's toString, giving (first, second); a null pair prints as null.
 */
package ticketing.validator


import ticketing.data.TicketDetail
import ticketing.error.TicketingError

internal class SetUpValueProductOptionLog(private val pair: Pair<TicketDetail, TicketingError>?) : () -> Any {
    override fun invoke() = "setUpValueProductOption ticketDetailResponsePair:$pair"
}
