package ticketing

import bg.TicketManagerConfig
import http.EfaBackend
import http.PersonalizationBackend
import http.ShopBackend
import ticketing.validator.DtvTariffValidator
import ticketing.validator.MVVTariffValidator

/**
 * The ticket manager of the customer with the key "beg", with the validators of its tariffs.
 */
class SixthCustomerTicketManager(shopBackend: ShopBackend, efaBackend: EfaBackend, personalizationBackend: PersonalizationBackend) :
    TicketManager(shopBackend, efaBackend, personalizationBackend, TicketManagerConfig(), listOf(MVVTariffValidator(), DtvTariffValidator()))
