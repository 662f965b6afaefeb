package ticketing

import bg.TicketManagerConfig
import http.EfaBackend
import http.PersonalizationBackend
import http.ShopBackend
import ticketing.validator.AACTariffValidator
import ticketing.validator.AVVTariffValidator
import ticketing.validator.DtvTariffValidator

/**
 * The ticket manager of the customer with the key "avv", with the validators of its tariffs.
 */
class FourthCustomerTicketManager(shopBackend: ShopBackend, efaBackend: EfaBackend, personalizationBackend: PersonalizationBackend) :
    TicketManager(shopBackend, efaBackend, personalizationBackend, TicketManagerConfig(), listOf(AACTariffValidator(), DtvTariffValidator(), AVVTariffValidator()))
