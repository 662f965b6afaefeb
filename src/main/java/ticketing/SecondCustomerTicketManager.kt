package ticketing

import bg.TicketManagerConfig
import http.EfaBackend
import http.PersonalizationBackend
import http.ShopBackend
import ticketing.validator.DtvTariffValidator

/**
 * The ticket manager of the customer with the key "vrt", with the validators of its tariffs.
 */
class SecondCustomerTicketManager(shopBackend: ShopBackend, efaBackend: EfaBackend, personalizationBackend: PersonalizationBackend) :
    TicketManager(shopBackend, efaBackend, personalizationBackend, TicketManagerConfig(), listOf(DtvTariffValidator()))
