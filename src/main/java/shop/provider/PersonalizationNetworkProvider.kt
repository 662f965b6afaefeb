/*
 * Abstract contract for ticketing's personalization requests. Each call takes the auth token and
 * answers with a Pair of result and TicketingError. Callers get an instance from create, which
 * wraps a PersonalizationBackend in the default implementation, so they depend only on this type.
 */
package shop.provider

import app.ticketing.api.EntitlementUploadData
import http.PersonalizationBackend
import personalization.PersonalizationTicket
import personalization.TicketEntitlement
import ticketing.Product
import ticketing.error.TicketingError

/** The personalization calls of ticketing: favourites, saved external products and entitlements. */
abstract class PersonalizationNetworkProvider {
    /**
     * Both halves of the Pair are nullable; nothing in the types forces exactly one of result and
     * error to be set.
     */
    abstract suspend fun getFavouriteProducts(authToken: String): Pair<List<PersonalizationTicket>?, TicketingError?>
    abstract suspend fun addFavouriteProduct(product: Product, customerId: Long, authToken: String): Pair<PersonalizationTicket?, TicketingError?>
    abstract suspend fun removeFavouriteProduct(ticketId: String, authToken: String): Pair<String?, TicketingError?>
    abstract suspend fun requestSavedExternalProducts(authToken: String): Pair<List<PersonalizationTicket>?, TicketingError?>
    abstract suspend fun saveExternalProduct(product: Product, customerId: Long, authToken: String): Pair<PersonalizationTicket?, TicketingError?>
    abstract suspend fun deleteExternalProduct(ticketId: String, authToken: String): Pair<String?, TicketingError?>
    /**
     * usage and ticketId are nullable and so optional, while withDocument and forceRefresh have no
     * defaults and must always be passed.
     */
    abstract suspend fun requestTicketEntitlements(
        authToken: String, withDocument: Boolean, usage: Int?, ticketId: String?, forceRefresh: Boolean,
    ): Pair<List<TicketEntitlement>?, TicketingError?>
    abstract suspend fun uploadPermitImage(event: EntitlementUploadData, authToken: String): Pair<List<Long>?, TicketingError?>

    companion object {
        fun create(backend: PersonalizationBackend): PersonalizationNetworkProvider = DefaultPersonalizationNetworkProvider(backend)
    }
}
