/*
 * Validates and resolves products for the tariff whose prefix is the operatorName value, extending
 * TariffValidator. Products from this tariff are refused for direct purchase. Both
 * setUpActiveChildProduct with calculateOptions set and validateProduct with if_machine set return
 * NotDirectlyPurchasableProduct. Cart entries are matched to products by a status prefix.
 * resolveProduct then builds the main ticket detail from the cart entry's fields.
 * setUpActiveChildProduct later copies that detail and its mapped price onto the active child
 * product. The option builders turn blueprint JSON into ProductOption lists through OptionsParser.
 */
package ticketing.validator

import app.ticketing.extensions.mapAmount
import app.solvatix.OptionsParser
import http.PersonalizationBackend
import http.ShopBackend
import kotlinx.serialization.json.JsonObject
import model.Efa
import ticketing.blueprint.ParentProductBlueprint
import ticketing.ChildProduct
import ticketing.Product
import ticketing.ProductDescription
import ticketing.ProductOption
import ticketing.data.LoginParameters
import ticketing.data.Properties
import ticketing.data.ShoppingCartProduct
import ticketing.data.TicketDetail
import ticketing.error.ErrorCode
import ticketing.error.TicketingError
import ticketing.shop.ShoppingCart

class BritishRailTariffValidator : TariffValidator() {

    override val tariffPrefix: String
        get() = operatorName


    private val operatorName = "BritishRail"

    /**
     * Past the early refusal, an existing active child product is kept. When none is set, one is
     * looked up with findActiveChildProduct, and any error from that lookup is returned as is.
     */
    override suspend fun setUpActiveChildProduct(
        product: Product,
        calculateOptions: Boolean,
        efa: Efa?,
        shopBackend: ShopBackend,
        loginParameters: LoginParameters,
        shoppingCart: ShoppingCart
    ): TicketingError? {

        if (calculateOptions) {
            return TicketingError(ErrorCode.NotDirectlyPurchasableProduct.code, "Direct purchase not possible for this tariff")
        }
        var result: Pair<ChildProduct?, TicketingError?>? = null
        if (product.activeChildProduct == null) {
            // No product has been set before
            result = findActiveChildProduct(product)
        }
        result?.second?.let {
            return it
        }
        if (calculateOptions && result?.first == null) {
            return TicketingError(ErrorCode.NotValidCombination.code, "")
        }

        service.debug{"activechild result="+result?.first?.toString()}
        // Here calculateOptions is false, so an already set activeChildProduct wins and the lookup
        // result is used only when none was set.
        val tempactivechild = if (!calculateOptions && product.activeChildProduct != null) {
            product.activeChildProduct
        } else {
            result?.first
        }
        service.debug{"tempactivechild !=null ->"+(tempactivechild!=null)}

        // The child product takes over the price and ticket detail of the product
        val ticketDetail = product.ticketDetail
        // With no child product the call ends with NotValidCombination. Otherwise the child is
        // replaced by a copy carrying the parent's ticketDetail and the price mapAmount derives
        // from it.
        product.activeChildProduct = (tempactivechild ?: return TicketingError(ErrorCode.NotValidCombination.code, "")).copy(price = mapAmount(ticketDetail), ticketDetail = ticketDetail)

        // Credit is adjusted only when totalCredit is above 1, so 2 triggers it and 1 does not.
        // efa must be non-null then, or the !! throws.
        if (product.activeChildProduct != null && product.totalCredit > 1) {
            checkAndAdjustAvailableCredit(product, efa!!, shopBackend, loginParameters, shoppingCart)
        }
        return null
    }

    override suspend fun validateProduct(
        product: Product,
        if_machine: Boolean,
        personalizationBackend: PersonalizationBackend?, efa: Efa?,
        loginParameters: LoginParameters?
    ): TicketingError? {
        if (if_machine) {
            return TicketingError(ErrorCode.NotDirectlyPurchasableProduct.code, "Direct purchase not possible for this tariff")
        }

        // Without login parameters no permission check runs and the product passes with null.
        return loginParameters?.let {
            checkPermission(product, it, personalizationBackend)
        }
    }

    /**
     * Price level comes before passenger type, and each is added only when the parser returns one,
     * so the list holds zero to two entries.
     */
    override fun createDefaultProductOptions(blueprintObject: ParentProductBlueprint, blueprintListObject: JsonObject, calculateOptions: Boolean): List<ProductOption> {
        val blueprintOptions = mutableListOf<ProductOption>()

        val options = OptionsParser.create(blueprintObject.tariff)
        options.priceLevelOption(blueprintListObject, blueprintObject.childProducts, hKeepPriceLevels = true)?.let {
            blueprintOptions.add(it)
        }
        options.passengerTypeOption(blueprintListObject, blueprintObject.childProducts, hKeepPassengerType = true)?.let {
            blueprintOptions.add(it)
        }

        return blueprintOptions
    }

    /**
     * Start/stop, valid-from and ticket holder options are added in that order, skipping any the
     * parser returns as null. A null blueprint passes a null tariff to the parser.
     */
    override fun createProductOptions(
        blueprintObject: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        calculateOptions: Boolean
    ): List<ProductOption> {
        val blueprintOptions = mutableListOf<ProductOption>()
        val options = OptionsParser.create(blueprintObject?.tariff)

        options.startStopOption(blueprintListObject)?.let {
            blueprintOptions.add(it)
        }
        options.validFromOption(blueprintListObject, calculateOptions)?.let {
            blueprintOptions.add(it)
        }
        options.ticketHolderOption(blueprintListObject)?.let {
            blueprintOptions.add(it)
        }


        return blueprintOptions
    }

    override fun findMatchingProduct(
        productDataForm: ShoppingCartProduct,
        productList: List<Product>,
        calculateOptions: Boolean
    ): Product? {
        // A product matches when the status starts with its efaId plus a dash, and the first such
        // product in list order wins. Status "A-7" matches efaId "A" but not "A-", and "AB-7" does
        // not match "A".
        val sternwis = productDataForm.status
        return productList.find { sternwis.startsWith(it.efaId+"-") }
    }

    override suspend fun resolveProduct(
        shoppingCartProduct: ShoppingCartProduct,
        productList: List<Product>,
        branchSupportedProducts: Map<String, ProductDescription>,
        efa: Efa?
    ): Pair<Product?, TicketingError?> {
            

            // A resolved product gets its ticket detail from the shopping cart product
            var (product,error) = super.resolveProduct(shoppingCartProduct, productList, branchSupportedProducts, efa)
            // A missing product or any error from the base resolution is passed back unchanged.
            if (product==null || error!=null) {
                return Pair(product, error)
            }
            val status = shoppingCartProduct.status
            val note = shoppingCartProduct.note
            val currency = shoppingCartProduct.currency
            val price = shoppingCartProduct.price
            val valffrom = shoppingCartProduct.start
            val validto = shoppingCartProduct.end
            val sectiontext = shoppingCartProduct.sections
            val tags = shoppingCartProduct.tags
            val tariffid = product.tariff

            val properties = Properties(mapOf(
                "productID" to shoppingCartProduct.title,
            ))
                // The cart's status becomes the id and its note the name. The price fills both
                // gross and net with zero tax, and the product's tariff goes into net.
                val ticketDetail = TicketDetail(
                    id = status,
                    name = note,
                    currency  = "GBP",
                    priceLevel = currency,
                    priceBrutto = price,
                    priceNetto = price,
                    taxPercent = 0.0,
                    net = tariffid,
                    validFrom = valffrom,
                    validTo = validto,
                    relationKeys = sectiontext,
                    properties = properties,
                    journeys = tags
                )
           // Only mainTicketDetail differs in the returned copy, and the error slot is null.
           return Pair(product.copy(mainTicketDetail = ticketDetail), null)




    }
}
