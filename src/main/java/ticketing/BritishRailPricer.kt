/*
 * Sets up a TicketManager with the London time zone, two tariff validators in order, and a
 * security manager that uses a file-based device id and date-time tamper detection. For products
 * whose tariff starts with "BritishRail", ignoring case, the product option check is skipped.
 * Instead, the active child product is repriced in GBP from the main ticket detail. Every other
 * product goes through the inherited check.
 */
package ticketing

import http.EfaBackend
import http.PersonalizationBackend
import http.ShopBackend
import ticketing.error.TicketingError
import app.device.Environment
import bg.TicketManagerConfig
import app.security.DateTimeTamperDetection
import app.security.DeviceIdProviderFile
import app.security.SecurityManager
import ticketing.validator.BritishRailTariffValidator
import ticketing.validator.FirstTariffValidator

class BritishRailPricer(shopBackend: ShopBackend?, efaBackend: EfaBackend?, personalizationBackend: PersonalizationBackend?, context: Environment) :
    TicketManager(shopBackend, efaBackend, personalizationBackend, TicketManagerConfig("Europe/London", true), listOf(FirstTariffValidator(), BritishRailTariffValidator()),SecurityManager(DeviceIdProviderFile(context), listOf(DateTimeTamperDetection(context)))) {

    override suspend fun validateProductOption(product: Product, forValidation: Boolean): TicketingError? {
        return with(product) {
            when {
                this.tariff.orEmpty().startsWith(
                    "BritishRail",true
                ) -> {
                    if (this.activeChildProduct != null) {
                        // The price falls back to the child's own total when mainTicketDetail or
                        // its priceBrutto is null, while ticketDetail is replaced even when
                        // mainTicketDetail is null.
                        this.activeChildProduct = this.activeChildProduct!!.copy(
                            price = Price(this.mainTicketDetail?.priceBrutto
                                ?: this.activeChildProduct!!.price.total,"GBP"),
                            ticketDetail = this.mainTicketDetail
                        )
                    }
                    // Returning null means no error, so these products skip the inherited
                    // validation.
                    null
                }else -> {
                super.validateProductOption(product, forValidation)
            }
            }}
    }

}
