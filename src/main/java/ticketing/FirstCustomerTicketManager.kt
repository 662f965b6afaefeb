package ticketing

import bg.TicketManagerConfig
import http.EfaBackend
import http.PersonalizationBackend
import http.ShopBackend
import ticketing.validator.DtvTariffValidator
import ticketing.validator.VRNTariffValidator

/**
 * The ticket manager of the customer with the key "vrn", with the validators of its tariffs.
 */
class FirstCustomerTicketManager(shopBackend: ShopBackend, efaBackend: EfaBackend, personalizationBackend: PersonalizationBackend) :
    TicketManager(shopBackend, efaBackend, personalizationBackend, TicketManagerConfig(), listOf(VRNTariffValidator(), DtvTariffValidator()))
