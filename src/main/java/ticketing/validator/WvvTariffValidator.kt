/*
 * Checks and prices products for one tariff, identified by its prefix. Form data becomes product
 * options through OptionsParser, and findMatchingProduct maps a form's status to a listed product.
 * checkTicketCredits picks the product's active child, then refreshes the child's price and ticket
 * detail from the EFA network before checking remaining credits. validateTicketCredit checks
 * permission, then resolves the selected stop's zones and price levels and writes them back into
 * the product's options. Both credit methods change the product they receive, signal failure by
 * returning a TicketingError, and force-unwrap efa once they reach a network call.
 */
package ticketing.validator

import ticketing.Product
import app.device.DateTime
import app.ticketing.extensions.ProductOptionCollector
import app.solvatix.OptionsParser
import kotlinx.serialization.json.JsonObject
import http.PersonalizationBackend
import http.ShopBackend
import model.Efa
import shop.provider.DefaultTicketingEfaNetworkProvider
import ticketing.blueprint.ParentProductBlueprint
import ticketing.data.LoginParameters
import ticketing.error.ErrorCode
import ticketing.error.TicketingError
import ticketing.shop.ShoppingCart
import ticketing.ChildProduct
import ticketing.DateTimeProductOption
import ticketing.OriginZoneIdProductOption
import ticketing.OriginZoneNameProductOption
import ticketing.Price
import ticketing.PriceLevel
import ticketing.PriceLevelProductionOption
import ticketing.ProductOption
import ticketing.StartStopProductOption
import ticketing.data.Product as DataProduct

class WvvTariffValidator : TariffValidator() {
    /**
     * Returned as tariffPrefix, which findMatchingProduct compares to each product's tariff,
     * ignoring case.
     */
    private val productCode = "WVV"

    override val tariffPrefix: String
        get() = productCode

    override fun createProductOptions(
        parentProductBlueprint: ParentProductBlueprint?,
        formObject: JsonObject,
        startNow: Boolean
    ): List<ProductOption> {
        val options = mutableListOf<ProductOption>()
        // The parser is built from the blueprint's tariff, which may be null. Each option is added
        // only when its parser call returns non-null, so the list keeps the order start/stop,
        // valid-from, product number, ticket holder.
        OptionsParser.create(parentProductBlueprint?.tariff)
            .apply {
                startStopOption(formObject)
                    ?.let { options.add(it) }

                validFromOption(formObject, startNow)
                    ?.let { options.add(it) }

                productNumberOption(formObject)
                    ?.let { options.add(it) }

                ticketHolderOption(formObject)
                    ?.let { options.add(it) }
            }

        return options
    }

    override fun findMatchingProduct(
        productDataForm: DataProduct,
        productList: List<Product>,
        childProductRequested: Boolean
    ): Product? {
        // An empty status can never match, so it returns null at once.
        if (productDataForm.status.isEmpty()) {
            return null
        }

        // Only the part before the first dash is used as the key, so "123-4" gives "123", and a
        // status with no dash is used whole.
        val key = productDataForm.status.split("-")[0]

        return productList.firstOrNull {
            (key == it.efaId) && (it.tariff.equals(tariffPrefix, true))
        }
    }


    override suspend fun checkTicketCredits(
        product: Product,
        checkActiveChild: Boolean,
        efa: Efa?,
        shopBackend: ShopBackend,
        loginData: LoginParameters,
        cartObject: ShoppingCart
    ): TicketingError? {
        // This branch runs unless an active child is being checked on a product with no children;
        // that case goes to the else branch.
        if (!checkActiveChild || product.childProducts.isNotEmpty()) {
            var result: Pair<ChildProduct?, TicketingError?>? = null

            // The first date-time option gives the sale time for the ticket detail request;
            // without one, the current DateTime is used.
            var saleDateTimeOption = ProductOptionCollector
                    .collect(product)
                    .firstOrNull { it is DateTimeProductOption? } as DateTimeProductOption?

            if (checkActiveChild || product.activeChildProduct == null) {
                // A lookup runs when checking, or when no active child is set yet; any error from
                // findActiveChildProduct is returned at once.
                result = findActiveChildProduct(product)

                result?.second?.run {
                    return this
                }

                // When checking, finding no child is reported as an invalid combination.
                if (checkActiveChild && (result?.first == null))
                    return TicketingError(ErrorCode.NotValidCombination.code, "")

            }
            service.debug { "activechild result=${result?.first?.toString()}" }

            // The ticket details are only refreshed when the active child changes
            if (!checkActiveChild || (product.activeChildProduct?.efaId != result?.first?.efaId)) {
                // The freshly found child is used whenever the lookup ran above; otherwise the
                // existing active child is kept. For example, with checkActiveChild false and a
                // child already set, result stays null and the stored child is requested.
                val tempActiveChild = if (checkActiveChild || (product.activeChildProduct == null))
                    result?.first else product.activeChildProduct

                service.debug { "tempactivechild !=null ->" + (tempActiveChild != null) }

                // efa must be non-null here. If no child could be chosen, the method returns
                // NotValidCombination before any request is sent.
                DefaultTicketingEfaNetworkProvider(efa!!).let { netEfa ->

                    netEfa.requestTicketDetails(
                        product.tariff ?: "",
                        (tempActiveChild ?: return TicketingError(ErrorCode.NotValidCombination.code, "")).efaId,
                        saleDateTimeOption?.resolveDateTime()
                            ?: DateTime()
                    ).run {
                        second?.run {
                            return this
                        }

                        // Without ticket details, the refreshed child gets a price of 0.0.
                        val updatedChild = tempActiveChild.copy(
                            price = Price(first?.priceBrutto ?: 0.0),
                            ticketDetail = first
                        )

                        // The main ticket detail and the active child are replaced together, so
                        // both reflect the same response.
                        product.apply {
                            mainTicketDetail = updatedChild.ticketDetail
                            activeChildProduct = updatedChild
                        }
                    }
                }
            }
        } else if (checkActiveChild) {
            // Without child products the product itself serves as the active child
            product.activeChildProduct = ChildProduct(
                efaId = product.efaId,
                name = product.name,
                ticketDetail = product.mainTicketDetail
            )
            // The price is copied only when the main ticket detail carries a gross price.
            if (product.mainTicketDetail?.priceBrutto != null) {
                product.activeChildProduct!!.price = Price(product.mainTicketDetail!!.priceBrutto)
            }
        }


        // Remaining credits are checked only for multi-credit products that have an active child;
        // efa must be non-null here as well.
        if ((product.activeChildProduct != null) && (product.totalCredit > 1)) {
            checkRemainingCredits(product, efa!!, shopBackend, loginData, cartObject)
        }

        return null
    }

    override suspend fun validateTicketCredit(
        product: Product,
        includeZones: Boolean,
        backend: PersonalizationBackend?,
        efa: Efa?,
        loginData: LoginParameters?
    ): TicketingError? {
        // Permission is checked only when login data is given, and a permission error ends
        // validation.
        loginData?.run {
            checkPermission(product, this, backend)?.run {
                return this
            }
        }

        // Without zones, validation ends after the permission check.
        if (!includeZones)
            return null

        // A child is selected before the options are read.
        selectMatchingChildProduct(product)

        // Price level, sale time and start/stop options are all required; if any is missing, the
        // product passes unchecked.
        val priceLevelOption = ProductOptionCollector
                .collect(product)
                .firstOrNull { it is PriceLevelProductionOption? } as PriceLevelProductionOption?

        val saleDateTimeOption = ProductOptionCollector
                .collect(product)
                .firstOrNull { it is DateTimeProductOption? } as DateTimeProductOption?

        val startStopOption = ProductOptionCollector
                .collect(product)
                .firstOrNull { it is StartStopProductOption? } as StartStopProductOption?

        if ((startStopOption == null)
                || (priceLevelOption == null)
                || (saleDateTimeOption == null)
        ) return null

        val selectedStop = startStopOption.actualStop
        var actualDateTime = saleDateTimeOption.actualDateTime

        // A missing sale time defaults to now.
        if (actualDateTime == null) {
            actualDateTime = DateTime()
        }

        if (selectedStop == null)
            return null

        // A network error is returned, while a null zone result counts as valid.
        DefaultTicketingEfaNetworkProvider(efa!!).requestStopZone(
            null,
            selectedStop.id,
            actualDateTime
        ).run {
            second?.let {
                return it
            }

            val networkInfo = this.first
                    ?: return null

            // At least one returned entry must belong to the product's tariff authority, ignoring
            // case; otherwise the stop is rejected.
            val validZone = networkInfo.filter {
                it.tariffAuthority.equals(product.tariff, true)
            }

            if (validZone.isEmpty())
                return TicketingError(ErrorCode.NotValidStop.code, "")

            val messageOption = ProductOptionCollector
                    .collect(product)
                    .firstOrNull { it is OriginZoneNameProductOption? } as OriginZoneNameProductOption?

            val messageOptionValue = ProductOptionCollector
                    .collect(product)
                    .firstOrNull { it is OriginZoneIdProductOption? } as OriginZoneIdProductOption?

            val allZones = networkInfo.mapNotNull { it.zones }.flatten()
            // Zones are gathered from every returned entry, not only the matching ones, and joined
            // with slashes; zones A and B give "A/B". With no zones, null clears the option.
            val zoneNames = if (allZones.isNotEmpty())
                allZones.joinToString("/")
            else
                null

            // Zone ids are built from the same list as the names, so both options receive the same
            // text.
            val zoneIds = if (allZones.isNotEmpty())
                allZones.joinToString("/")
            else
                null

            messageOption?.actualData = zoneNames
            messageOptionValue?.actualData = zoneIds

            // The tariff is sent in lower case; a null tariff throws here.
            DefaultTicketingEfaNetworkProvider(efa).requestStopTariff(
                    product.tariff!!.lowercase(),
                    product.efaId,
                    selectedStop.id,
                    actualDateTime
            ).run {

                second?.let {
                    return it
                }

                val stopTariffResult = this.first
                // A missing stop tariff result rejects the stop, with a message.
                if (stopTariffResult == null) {
                    service.warn { "StopTariff Response is null" }
                    return TicketingError(ErrorCode.NotValidStop.code, "StopTariff response is null")
                }

                // Each entry must have a published price level, or the force-unwrap throws; this
                // mapping runs before the empty check.
                val priceLevels = stopTariffResult.map {
                    PriceLevel(it.priceLevelPublished!!)
                }

                if (stopTariffResult.isEmpty()) {
                    service.warn { "StopTariff Response is empty" }
                    return TicketingError(ErrorCode.NotValidStop.code, "")
                }

                priceLevelOption.availablePriceLevels = priceLevels

                // When only one level is available, it is selected automatically.
                if (priceLevelOption.availablePriceLevels.size == 1)
                    priceLevelOption.setActualData(priceLevelOption.availablePriceLevels.first())

                // If a previous selection is not among the new levels, a fixed selection rejects
                // the stop, while a free one is cleared.
                if (priceLevelOption.actualDataValue != null) {
                    if (priceLevels.contains(priceLevelOption.actualDataValue) == false) {
                        if (priceLevelOption.isFixed) {
                            service.warn { "Selected stop does not math the fixed pricelevel value" }
                            return TicketingError(ErrorCode.NotValidStop.code, "")
                        } else {
                            priceLevelOption.setActualData(null)
                        }
                    }
                }
            }

        }

        // Returning null means the product passed every check.
        return null
    }

}
