/*
 * Fetches fresh ticket details for a product through the EFA network provider and writes the
 * result back into the product and its options. The manager is built with a default
 * TicketManagerConfig and the VVO and DVB tariff validators. A refresh first collects the relevant
 * product options and works out the zone ids from them or from the current main ticket detail. It
 * then sends one request and, only on success, updates the main detail, the active child, the
 * product number, the date and the validity options.
 */
package ticketing

import bg.TicketManagerConfig
import ticketing.error.ErrorCode
import ticketing.error.TicketingError
import app.device.DateTime
import http.EfaBackend
import http.PersonalizationBackend
import http.ShopBackend
import shop.provider.DefaultTicketingEfaNetworkProvider
import ticketing.validator.DVBTariffValidator
import ticketing.validator.VVOTariffValidator

class DVBTicketManager(shopBackend: ShopBackend, efaBackend: EfaBackend, personalizationBackend: PersonalizationBackend) : TicketManager(shopBackend, efaBackend, personalizationBackend, TicketManagerConfig(), listOf(VVOTariffValidator(), DVBTariffValidator())) {

    /**
     * Returns null on success, otherwise the error reported by the backend or for a missing EFA
     * backend.
     */
    override suspend fun refreshTicketDetails(product: Product, refresh: Boolean): TicketingError? {
        // Each option lookup takes the first option of that type in the list, or null if there is
        // none.
        val delayProductOption: DateTimeProductOption? = product.options.firstOrNull { it is DateTimeProductOption? } as DateTimeProductOption?
        val validUntilProductOption: ValidUntilProductOption? = product.options.firstOrNull { it is ValidUntilProductOption? } as ValidUntilProductOption?

        val originZoneIdProductOption: OriginZoneIdProductOption? = product.options.firstOrNull { it is OriginZoneIdProductOption? } as OriginZoneIdProductOption?
        val targetZoneIdProductOption: TargetZoneIdProductOption? = product.options.firstOrNull { it is TargetZoneIdProductOption? } as TargetZoneIdProductOption?
        val priceLevelOption: PriceLevelProductionOption? = product.options.firstOrNull { it is PriceLevelProductionOption? } as PriceLevelProductionOption?

        val numberProductOption: ProductNumberOption? = product.options.firstOrNull { it is ProductNumberOption? } as ProductNumberOption?


        // Without an origin zone option, fall back to the first area of the current ticket detail
        val originZoneId = if (originZoneIdProductOption != null) {
            // Only the part after the last semicolon is used, so a value of "x;5" yields "5".
            originZoneIdProductOption.actualDataValue?.toString()?.split(";")?.lastOrNull()
        } else {
            product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas?.firstOrNull()?.areaId
        }

        // An absent detail or relation key gives a size of 0, which skips the area override below.
        val size = product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas?.size ?: 0
        var destinationZoneId = targetZoneIdProductOption?.actualString?.split(";")?.lastOrNull()
        var destinationZoneId2: String? = null


        // For a non-refresh request with two or more known areas, the areas replace the target
        // option; with areas [A, B, C] the destination becomes C and the second destination B.
        if(!refresh && size >= 2) {

            destinationZoneId = product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas?.lastOrNull()?.areaId

            destinationZoneId2 = if (size == 3) {
                product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas?.getOrNull(1)?.areaId
            } else {
                null
            }
        }

        logger.log { "Requesting Ticketdetails..." }

        val now = DateTime()
        val dateTime = delayProductOption?.resolveDateTime() ?: now
        // Without a configured EFA backend the method returns early, before any request or product
        // change.
        val provider = DefaultTicketingEfaNetworkProvider(efaOrNull() ?: return TicketingError.fromErrorCode(ErrorCode.BackendNotConfigured))
        // The id comes from the selected child, then the active child, then the product itself; a
        // past date is clamped to now, and missing values are sent as empty strings.
        val response = provider.requestTicketDetails(product.tariff ?: "", product.selectedChild?.efaId
                ?: product.activeChildProduct.let { activeChild -> if (activeChild != null) activeChild.efaId else product.efaId }, if (dateTime < now) now else dateTime, product.activeChildProduct?.areaNumber, priceLevelOption?.actualDataValue?.value.orEmpty(), originZoneId.orEmpty(), destinationZoneId.orEmpty(), numberProductOption?.actualData.orEmpty(), destinationZoneId2.orEmpty())


        response.first?.let {
            logger.log { "Ticketdetails has a response. Setting mainticketdetail..." }

            // The main detail is replaced only when the response carries a detail.
            product.mainTicketDetail = it

            if (product.activeChildProduct != null) {
                logger.log { "We already have an active childproduct. Update ticketdetail and price in activechildproduct..." }
                // The active child is replaced by a copy carrying the new gross price and detail.
                product.activeChildProduct = product.activeChildProduct!!.copy(price = Price(it.priceBrutto), ticketDetail = it)
            }

            // Only a refresh overwrites the product number option with the returned product id.
            if (refresh)
                numberProductOption?.actualData = it.properties.productId

            if (delayProductOption?.actualDateTime != null) {
                logger.log { "Try to update datetime from ticketdetails..." }

                applyTicketDate(delayProductOption, it)
            }

            if (validUntilProductOption != null) {
                applyValidUntil(validUntilProductOption, it)
            }

        } ?: run {
            logger.log { "Ticketdetails error!" }
        }


        // A successful response yields null; otherwise the second element of the pair is returned.
        return if (response.first != null) null else response.second
    }

}
