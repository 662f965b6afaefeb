package shop.provider

import personalization.PersonalizationTicket
import ticketing.error.TicketingError

/** The personalization calls that the product lists need: the user's favourite products. */
abstract class PersonalizationNetworkProvider {
    abstract suspend fun getFavouriteProducts(authToken: String): Pair<List<PersonalizationTicket>?, TicketingError?>
}
