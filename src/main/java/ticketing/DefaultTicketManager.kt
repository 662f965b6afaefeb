package ticketing

import bg.TicketManagerConfig
import http.EfaBackend
import http.PersonalizationBackend
import http.ShopBackend
import ticketing.validator.AACTariffValidator
import ticketing.validator.DtvTariffValidator
import ticketing.validator.MVVTariffValidator
import ticketing.validator.SwtTariffValidator
import ticketing.validator.VRNTariffValidator
import ticketing.validator.VRRTariffValidator
import ticketing.validator.VRSTariffValidator
import ticketing.validator.VVOTariffValidator
import ticketing.validator.WvvTariffValidator

/**
 * The ticket manager of a customer without a manager of its own: it knows the general tariffs.
 */
class DefaultTicketManager(shopBackend: ShopBackend, efaBackend: EfaBackend, personalizationBackend: PersonalizationBackend) :
    TicketManager(shopBackend, efaBackend, personalizationBackend, TicketManagerConfig(), listOf(VRNTariffValidator(), VRRTariffValidator(), VRSTariffValidator(), VVOTariffValidator(), MVVTariffValidator(), AACTariffValidator(), SwtTariffValidator(), WvvTariffValidator(), DtvTariffValidator()))
