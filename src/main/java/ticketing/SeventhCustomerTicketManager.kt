package ticketing

import bg.TicketManagerConfig
import http.EfaBackend
import http.PersonalizationBackend
import http.ShopBackend
import ticketing.validator.DtvTariffValidator
import ticketing.validator.WvvTariffValidator

/**
 * The ticket manager of the customer with the key "wvv", with the validators of its tariffs.
 */
class SeventhCustomerTicketManager(shopBackend: ShopBackend, efaBackend: EfaBackend, personalizationBackend: PersonalizationBackend) :
    TicketManager(shopBackend, efaBackend, personalizationBackend, TicketManagerConfig(), listOf(WvvTariffValidator(), DtvTariffValidator()))
