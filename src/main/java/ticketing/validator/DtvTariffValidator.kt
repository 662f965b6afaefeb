/*
 * Validates products under the DTV tariff. It builds product options from a tariff blueprint with
 * OptionsParser, matches products by the id at the start of a form status, and resolves which
 * child product is active. setUpActiveChildProduct writes activeChildProduct and ticketDetail back
 * onto the Product, fetching ticket details from the EFA network when the active child changes.
 * validateProduct first checks permission when login info is present, and selects a matching child
 * only in strict mode.
 */
package ticketing.validator

import app.device.DateTime
import app.solvatix.OptionsParser
import http.PersonalizationBackend
import http.ShopBackend
import kotlinx.serialization.json.JsonObject
import model.Efa
import shop.provider.DefaultTicketingEfaNetworkProvider
import ticketing.blueprint.ParentProductBlueprint
import ticketing.data.ProductDataForm
import ticketing.data.LoginParameters
import ticketing.error.ErrorCode
import ticketing.error.TicketingError
import ticketing.shop.ShoppingCart
import ticketing.ChildProduct
import ticketing.DateTimeProductOption
import ticketing.Price
import ticketing.Product
import ticketing.ProductOption

/** The DVB manager's name for this validator. */
typealias DVBTariffValidator = DtvTariffValidator

class DtvTariffValidator : TariffValidator() {

    private val type = "DTV"

    /**
     * findMatchingProduct compares against this "DTV" value through getTariffPrefix().
     */
    override val tariffPrefix get() = type

    override fun createDefaultProductOptions(blueprintObject: ParentProductBlueprint, blueprintListObject: JsonObject, includePersonData: Boolean): List<ProductOption> {
        val options = mutableListOf<ProductOption>()
        // Default options hold at most the first-class option, and none when the parser yields
        // null.
        OptionsParser.create(blueprintObject.tariff).firstClassOption(blueprintListObject)?.let { options.add(it) }
        return options
    }

    override fun createProductOptions(productObject: ParentProductBlueprint?, blueprintListObject: JsonObject, includePersonData: Boolean): List<ProductOption> {
        val options = mutableListOf<ProductOption>()
        val optionsParser = OptionsParser.create(productObject?.tariff)
        // Options are appended in this fixed order, and any option the parser returns as null is
        // left out.
        optionsParser.validFromOption(blueprintListObject, includePersonData)?.let { options.add(it) }
        optionsParser.validUntilOption(blueprintListObject)?.let { options.add(it) }
        optionsParser.productNumberOption(blueprintListObject)?.let { options.add(it) }
        optionsParser.priceLevelOption(blueprintListObject, productObject?.childProducts)?.let { options.add(it) }
        optionsParser.ticketHolderOption(blueprintListObject)?.let { options.add(it) }
        return options
    }

    override fun findMatchingProduct(productDataForm: ProductDataForm, productList: List<Product>, strict: Boolean): Product? {
        if (productDataForm.status.isNotEmpty()) {
            // A status of "1234-5" gives the id "1234", and a status without "-" is used whole.
            val productId = productDataForm.status.split("-")[0]
            for (product in productList)
                // The tariff match ignores case, so a product tariff of "dtv" matches too.
                if (product.efaId == productId && product.tariff.equals(getTariffPrefix(), true))
                    return product
        }
        return null
    }

    override suspend fun setUpActiveChildProduct(product: Product,
                                                 includeActiveChild: Boolean, efa: Efa?,
                                                 shopBackend: ShopBackend,
                                                 loginParameters: LoginParameters,
                                                 shoppingCart: ShoppingCart): TicketingError? {
        // A product with no children acts as its own active child when one is requested, carrying
        // its own name and ticket detail.
        if (includeActiveChild && product.childProducts.isEmpty()) { // fix ticket -> set ticketDetail as active product
            product.activeChildProduct = ChildProduct(product.efaId, name = product.name,
                    ticketDetail = product.ticketDetail)
            // The price is set only when ticket detail exists, and it comes from the gross price.
            if (product.ticketDetail != null)
                product.activeChildProduct!!.price = Price(product.ticketDetail!!.priceBrutto)
        } else {
            // first date/time option of the product, if any
            val validityTimestamp = product.options
                .firstOrNull { it is DateTimeProductOption? } as DateTimeProductOption?
            var h: Pair<ChildProduct?, TicketingError?>? = null
            // No search runs when no active child is requested and the product already has one, so
            // h stays null.
            if (includeActiveChild || product.activeChildProduct == null)
                h = findActiveChildProduct(product)
            if (h?.second != null)
                return h.second

            // Requesting an active child but finding none is an invalid combination.
            if (includeActiveChild && h?.first == null)
                return TicketingError.fromErrorCode(ErrorCode.NotValidCombination)

            service.log { "activechild result=${h?.first?.toString()}" }
            // Details are re-fetched unless a child was requested and the found child has the same
            // efaId as the current one.
            if (!includeActiveChild || product.activeChildProduct?.efaId != h?.first?.efaId)
            {
                // When no active child is requested, the existing child is kept; otherwise the one
                // just found is used.
                val tempActiveChild = if (!includeActiveChild && product.activeChildProduct != null)
                    product.activeChildProduct
                else h?.first
                service.log { "tempactivechild !=null ->${tempActiveChild != null}" }
                // The efa must be non-null here. A missing child returns NotValidCombination, and
                // a missing date option falls back to DateTime().
                val result = DefaultTicketingEfaNetworkProvider(efa!!).requestTicketDetails(
                        product.tariff ?: "", (tempActiveChild ?: return TicketingError(ErrorCode.NotValidCombination.code, "")).efaId,
                        validityTimestamp?.resolveDateTime() ?: DateTime()
                )
                if (result.second != null)
                    return result.second
                product.ticketDetail = result.first
                // The copy takes the fetched gross price, or 0.0 when no detail came back.
                product.activeChildProduct = tempActiveChild.copy(
                    price = Price(result.first?.priceBrutto ?: 0.0),
                    ticketDetail = result.first
                )
            }
        }

        // The remaining-credit check runs only for products with an active child and more than one
        // credit.
        if ((product.activeChildProduct != null && product.totalCredit > 1)) {
            checkRemainingCredits(product, efa!!, shopBackend, loginParameters, shoppingCart)
        }
        return null
    }

    override suspend fun validateProduct(product: Product, strict: Boolean, personalization: PersonalizationBackend?, efa: Efa?,
                                         info: LoginParameters?): TicketingError? {
        info?.let {
            val productError = checkPermission(product, it, personalization)
            if (productError != null) return productError
        }

        // In non-strict mode, validation ends after the permission check.
        if(!strict) return null

        selectMatchingChildProduct(product)
        return null
    }



}
