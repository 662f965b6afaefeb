package ticketing.validator

import shared.MessageEntry
import ticketing.data.TicketDetail
import ticketing.error.TicketingError

/**
 * Output depends on MessageEntry's toString; a null pair prints "null".
 */
internal class SetUpValueProductOptionLog(private val pair: MessageEntry<TicketDetail, TicketingError>?) : () -> Any {
    override fun invoke() = "setUpValueProductOption ticketDetailResponsePair:$pair"
}
