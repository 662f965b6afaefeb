/*
 * Supplies the "FIRST" tariff's behaviour to the shared TariffValidator base. It decides which
 * options the product editor shows, matches a stored product back to a catalog product, and
 * resolves the active child product and its ticket details before credits are checked.
 * checkTicketCredits is the main path: it picks or reuses an active child and fetches ticket
 * details for the chosen valid-from time. It stores those details on the product, then adjusts
 * credit when more than one is held. validateTicketCredit runs the permission check before child
 * selection.
 */
package ticketing.validator

import ticketing.data.ProductDataForm
import app.device.DateTime
import kotlinx.serialization.json.JsonObject
import app.ticketing.extensions.mapAmount
import app.solvatix.OptionsParser
import model.Efa
import shop.provider.DefaultTicketingEfaNetworkProvider
import ticketing.ChildProduct
import ticketing.DateTimeProductOption
import ticketing.Product
import ticketing.ProductOption
import http.PersonalizationBackend
import http.ShopBackend
import ticketing.blueprint.ParentProductBlueprint
import ticketing.data.LoginParameters
import ticketing.error.ErrorCode
import ticketing.error.TicketingError
import ticketing.shop.ShoppingCart

internal class FirstTariffValidator : TariffValidator() {
    private val label = "FIRST"

    override val tariffPrefix: String
        get() = label

    /**
     * Adds price level (levels kept), then passenger type, each only when the parser returns
     * non-null.
     */
    override fun createDefaultProductOptions(bp: ParentProductBlueprint, blueprintList: JsonObject, isEditedProduct: Boolean): List<ProductOption> {
        val result = ArrayList<ProductOption>()
        with(OptionsParser.create(bp.tariff)) {
            priceLevelOption(blueprintList, bp.childProducts, hKeepPriceLevels = true)?.let { result.add(it) }
            passengerTypeOption(blueprintList, bp.childProducts, true)?.let {
                result.add(it)
            }
        }
        return result
    }

    /**
     * bp may be null, in which case the parser gets a null tariff; relation, valid-from and ticket
     * holder are added in that order when present.
     */
    override fun createProductOptions(bp: ParentProductBlueprint?, blueprintList: JsonObject, isEditedProduct: Boolean): List<ProductOption> {
        val result = ArrayList<ProductOption>()
        with(OptionsParser.create(bp?.tariff)) {
            relationOption(blueprintList)?.let { result.add(it) }
            validFromOption(blueprintList, isEditedProduct)?.let { result.add(it) }
            ticketHolderOption(blueprintList)?.let { result.add(it) }
        }
        return result
    }

    override fun findMatchingProduct(productDataForm: ticketing.data.Product, productList: List<Product>, createInstance: Boolean): Product? {
        val status = productDataForm.status
        // Status must start with the efaId plus "_" or "-": status "A12_x" matches efaId "A12" but
        // not "A1". The first match in list order wins.
        return productList.firstOrNull { pd -> status.startsWith(pd.efaId + "_") || status.startsWith(pd.efaId + "-") }
    }

    override suspend fun checkTicketCredits(tempProduct: Product, updateActiveChild: Boolean, efa: Efa?, sb: ShopBackend, lp: LoginParameters, sc: ShoppingCart): TicketingError? {
        // Skipped only when updating a childless product, where the product itself becomes the
        // active child.
        if (!updateActiveChild || tempProduct.childProducts.isNotEmpty()) {
            val validFromOption = tempProduct.options.firstOrNull { b -> b is DateTimeProductOption? } as DateTimeProductOption?
            var tempActiveChild: Pair<ChildProduct?, TicketingError?>? = null
            // When not updating and an active child exists, no lookup runs and tempActiveChild
            // stays null.
            if (updateActiveChild || tempProduct.activeChildProduct == null) {
                tempActiveChild = findActiveChildProduct(tempProduct)
            }
            tempActiveChild?.run {
                if (second != null) {
                    return second
                }
            }
            // An update that finds no child fails with NotValidCombination.
            if (updateActiveChild) {
                if (tempActiveChild?.first == null) {
                    return TicketingError(ErrorCode.NotValidCombination.code, "")
                }
            }
            logger.debug { "activechild result=" + tempActiveChild?.first?.toString() }
            // Ticket details are only reloaded when the active child product changes
            val sameChild = updateActiveChild && tempProduct.activeChildProduct?.efaId == tempActiveChild?.first?.efaId
            if (!sameChild) {
                // Without an update, the existing active child is preferred over the found one. If
                // neither exists, the next call returns NotValidCombination.
                val tc = if (!updateActiveChild && tempProduct.activeChildProduct != null) tempProduct.activeChildProduct else tempActiveChild?.first
                logger.debug { "tempactivechild !=null ->" + (tc != null) }

                // Uses an empty tariff when none is set, and the current DateTime when there is no
                // valid-from option.
                val td = DefaultTicketingEfaNetworkProvider(efa!!).requestTicketDetails(tempProduct.tariff ?: "", (tc ?: return TicketingError(ErrorCode.NotValidCombination.code, "")).efaId, validFromOption?.resolveDateTime()
                        ?: DateTime())
                if (td.second != null) {
                    return td.second
                } else {
                    val detail = td.first
                    // The copy keeps the child's other fields and sets the fetched detail and its
                    // mapped price.
                    val newChild = tc.copy(ticketDetail = detail, price = mapAmount(detail))
                    tempProduct.mainTicketDetail = detail
                    tempProduct.activeChildProduct = newChild
                }
            }
        } else if (updateActiveChild) {
            tempProduct.activeChildProduct = ChildProduct(tempProduct.efaId, name = tempProduct.name,
                    ticketDetail = tempProduct.mainTicketDetail)
            // The price stays unset unless the detail carries a gross price.
            if (tempProduct.mainTicketDetail?.priceBrutto != null) {
                tempProduct.activeChildProduct!!.price = mapAmount(tempProduct.mainTicketDetail)
            }
        }
        // Credit adjustment needs an active child and more than one credit.
        if (tempProduct.activeChildProduct != null && tempProduct.totalCredit > 1) {
            checkAndAdjustAvailableCredit(tempProduct, efa!!, sb, lp, sc)
        }
        return null
    }

    override suspend fun validateTicketCredit(tempProduct: Product, showErrorDialog: Boolean, pb: PersonalizationBackend?, efa: Efa?, lp: LoginParameters?): TicketingError? {
        // Without login parameters the permission check is skipped; otherwise its error is
        // returned before child selection.
        lp?.run {
            checkPermission(tempProduct, this, pb).let {
                if (it != null) return it
            }
        }
        if (showErrorDialog) {
            selectMatchingChildProduct(tempProduct)
        }
        return null
    }
}
