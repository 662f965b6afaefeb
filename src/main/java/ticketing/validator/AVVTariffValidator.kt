/*
 * Builds the product options for this tariff from a JSON blueprint list, matches data products to
 * products, and validates zone, price level and credit choices before purchase. Price levels come
 * from a "descriptor" array of comma-separated triples, read as price level, origin zone and
 * target zone, or else from the price levels of the child products. createProductOptions offers
 * the origin zones from those triples, and validateTicketCredit later narrows the target zones to
 * the chosen origin and sets the price level. checkTicketCredits resolves the active child
 * product, fetches its ticket detail through the network provider, and writes the price and detail
 * back onto the product before any credit check.
 */
package ticketing.validator

import app.device.DateTime
import app.ticketing.extensions.ProductOptionCollector
import app.solvatix.OptionsParser
import http.PersonalizationBackend
import http.ShopBackend
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import model.Efa
import shop.provider.DefaultTicketingEfaNetworkProvider
import ticketing.ChildProduct
import ticketing.DateTimeProductOption
import ticketing.OriginZoneIdProductOption
import ticketing.Price
import ticketing.PriceLevel
import ticketing.PriceLevelProductionOption
import ticketing.Product
import ticketing.ProductOption
import ticketing.TargetZoneIdProductOption
import ticketing.blueprint.ParentProductBlueprint
import ticketing.data.DataProduct
import ticketing.data.LoginParameters
import ticketing.data.TicketDetail
import ticketing.error.ErrorCode
import ticketing.error.TicketingError
import ticketing.shop.ShoppingCart

internal class AVVTariffValidator : TariffValidator() {

    /**
     * With an empty prefix, contains("") is true for every string, so findMatchingProduct accepts
     * any product whose tariff is not null.
     */
    override val tariffPrefix = ""

    /**
     * Adds at most one PriceLevelProductionOption, and only when the list object has a PriceLevel
     * key. A "descriptor" definition in the blueprint's customOptionsRequired wins; otherwise the
     * child products' price levels are the fallback.
     */
    private fun addPriceLevelProducts(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
        defaultOptions: MutableList<ProductOption>
    ) {
        if (blueprintListObject.containsKey("PriceLevel")) {
            var priceLevelValid = false
            var priceLevelObj: JsonObject? = null
            if (blueprintObject.customOptionsRequired != null && blueprintObject.customOptionsRequired!!.containsKey(
                    "PriceLevel"
                )
            ) {
                val element = blueprintObject.customOptionsRequired!!["PriceLevel"]
                if (element is JsonObject) {
                    priceLevelObj = element
                    val type =
                        priceLevelObj["Type"]?.jsonPrimitive?.content
                    // Both spellings of the hidden flag are accepted; a missing flag counts as
                    // false, so the option stays enabled.
                    val hiddenElement =
                        priceLevelObj["Hidden"] ?: priceLevelObj["hidden"]
                    val isHidden = hiddenElement?.jsonPrimitive?.boolean ?: false

                    if ("descriptor" == type) {
                        priceLevelValid = true
                        // Descriptor must be a JSON array of string primitives here, otherwise the
                        // cast or jsonPrimitive access fails.
                        val descriptorArray = priceLevelObj["Descriptor"] as JsonArray
                        val descriptorList: MutableList<Triple<String, String, String>> =
                            mutableListOf()
                        descriptorArray.forEach { descriptor ->
                            val values = descriptor.jsonPrimitive.content.split(',')
                            if (values.size >= 3)
                                descriptorList.add(Triple(values[0], values[1], values[2]))
                        }
                        defaultOptions.add(
                            PriceLevelProductionOption(
                                isEnabled = !isHidden,
                                availablePriceLevels = emptyList(),
                                descriptor = descriptorList
                            )
                        )
                    }

                }
            }
            // The fallback runs only when the blueprint gave no usable descriptor and the list
            // object's PriceLevel has no Type or is not an object.
            if (!priceLevelValid) {
                val priceLevelProductOpt =
                    blueprintListObject["PriceLevel"] as? JsonObject
                val type =
                    priceLevelProductOpt?.get("Type")?.jsonPrimitive?.content
                if (type == null) {
                    var childProductHasPriceLevels = false
                    if (blueprintObject.childProducts.isNotEmpty()) {
                        blueprintObject.childProducts.forEach {
                            if (!it.priceLevels.isNullOrEmpty()) {
                                childProductHasPriceLevels = true
                            }
                        }
                    }
                    // Each child with levels maps to PriceLevel(first level, last level), so
                    // ["1","3"] gives ("1","3") and ["2"] gives ("2","2"); children without levels
                    // are skipped, and the first entry becomes the initial value.
                    if (childProductHasPriceLevels) {
                        // fall back to the price levels of the child products
                        val descriptor =
                            blueprintObject.childProducts.map { Pair(it.priceLevels?.firstOrNull(), it.priceLevels?.lastOrNull() ?: "") }
                                .toList().mapNotNull { it.first?.let { level -> PriceLevel(level, it.second) } }
                        defaultOptions.add(
                            PriceLevelProductionOption(
                                availablePriceLevels = descriptor,
                                initialData = descriptor.first()
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns only the price level option, or an empty list when addPriceLevelProducts adds
     * nothing.
     */
    override fun createDefaultProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
        showOptionsWhenNotDefined: Boolean
    ): List<ProductOption> {
        val defaultOptions = mutableListOf<ProductOption>()
        addPriceLevelProducts(blueprintObject, blueprintListObject, defaultOptions)
        return defaultOptions
    }

    /**
     * Zone options come first when the list object has a descriptor, then the parser options, each
     * added only if the parser returns one, in the fixed order below.
     */
    override fun createProductOptions(
        blueprintObject: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        showOptionsWhenNotDefined: Boolean
    ): List<ProductOption> {
        val options = mutableListOf<ProductOption>()
        val optionsHelper = OptionsParser.create(blueprintObject?.tariff)
        if (blueprintListObject.containsKey("PriceLevel")) {
            val priceLevelProductOpt =
                blueprintListObject["PriceLevel"] as JsonObject?
            val type =
                priceLevelProductOpt?.get("Type")?.jsonPrimitive?.content
            if ("descriptor" == type) {
                // The non-null assertion holds because type can only equal "descriptor" when
                // priceLevelProductOpt is not null.
                val descriptorArray = priceLevelProductOpt!!["Descriptor"] as JsonArray
                val descriptorList: MutableList<Triple<String, String, String>> = mutableListOf()
                descriptorArray.forEach { descriptor ->
                    val values = descriptor.jsonPrimitive.content.split(',')
                    if (values.size >= 3)
                        descriptorList.add(Triple(values[0], values[1], values[2]))
                }
                // Origin zones keep descriptor order and duplicates: "1,A,B", "2,A,C", "3,D,B"
                // give [A, A, D] with A as the default. first() requires at least one valid
                // triple.
                val availableZones = descriptorList.map { it.second }.toList()
                val originDefaultValue = availableZones.first()
                options.add(
                    OriginZoneIdProductOption(
                        isEnabled = true,
                        availableZones = availableZones,
                        initialData = originDefaultValue,
                    )
                )
                // The target zone starts hidden and without zones; validateTicketCredit fills its
                // zones once an origin is chosen.
                options.add(
                    TargetZoneIdProductOption(
                        isEnabled = true,
                        isVisible = false,
                    )
                )
            }
        }

        // Relation product option
        optionsHelper.relationOption(blueprintListObject)?.let { options.add(it) }
        // StartStop product option
        optionsHelper.originStopOption(blueprintListObject)?.let { options.add(it) }
        // ValidFrom product option
        optionsHelper.validFromOption(blueprintListObject, showOptionsWhenNotDefined)?.let { options.add(it) }
        // ValidUntil product option
        optionsHelper.validUntilOption(blueprintListObject)?.let { options.add(it) }
        // ProductNumber product option
        optionsHelper.productNumberOption(blueprintListObject)?.let { options.add(it) }
        // TicketHolder
        optionsHelper.ticketHolderOption(blueprintListObject)?.let { options.add(it) }

        return options
    }

    /**
     * check for tariff match
     */
    override fun findMatchingProduct(
        productDataForm: DataProduct,
        productList: List<Product>,
        forceMatch: Boolean,
    ): Product? {
        var result: Product? = null

        if (productDataForm.status.isNotEmpty()) {
            // Only the part before the first dash is compared: status "123-abc" matches efaId
            // "123". An empty status returns null.
            val effaId = productDataForm.status.split("-")[0]
            result =
                productList.firstOrNull {
                    it.efaId == effaId && it.tariff?.contains(tariffPrefix, ignoreCase = true) ?: false
                }
        }

        return result
    }

    /**
     * Resolves and prices the active child product, storing the result on the product, and returns
     * the first error met or the outcome of the credit check.
     */
    override suspend fun checkTicketCredits(
        product: Product,
        productHasChildProducts: Boolean,
        efa: Efa?,
        shopBackend: ShopBackend,
        loginParameters: LoginParameters,
        shoppingCart: ShoppingCart,
    ): TicketingError? {

        var tempActiveChildProduct: ChildProduct? = null
        // This branch runs when child products are not requested, or when the product actually has
        // some.
        if (!productHasChildProducts || product.childProducts.isNotEmpty()) {
            // The first DateTime option fixes the date for the ticket detail request; without it a
            // new DateTime() is used.
            val paramDateTime: DateTimeProductOption? =
                sequence(ProductOptionCollector(product)).firstOrNull { option ->
                    option is DateTimeProductOption?
                } as DateTimeProductOption?
            // find the active child product when child products are requested or none is set yet
            val tempActiveChildProductResult: Pair<ChildProduct?, TicketingError?>? =
                if (productHasChildProducts || product.activeChildProduct == null) {
                    findActiveChildProduct(product)
                } else {
                    null
                }

            if (tempActiveChildProductResult?.second != null) {
                return tempActiveChildProductResult.second
            }

            // Child products were requested but none matched, reported as NotValidCombination with
            // an empty message.
            if (productHasChildProducts && tempActiveChildProductResult?.first == null)
                return TicketingError(
                    code = ErrorCode.NotValidCombination
                    .code,
                    ""
                )

            service.debug {
                "activechild result=${tempActiveChildProductResult?.first}"
            }
            // The detail request is skipped only when child products are requested and the found
            // child has the same efaId as the current active one. When they are not requested this
            // is always true.
            val activeChildProductCondition = !(productHasChildProducts && (product.activeChildProduct?.efaId == tempActiveChildProductResult?.first?.efaId)
                    )
            if (activeChildProductCondition) {
                tempActiveChildProduct =
                    if (productHasChildProducts || product.activeChildProduct == null) {
                        tempActiveChildProductResult?.first
                    } else
                        product.activeChildProduct
                service.debug {
                    "tempactivechild !=null ->${tempActiveChildProduct != null}"
                }
                // request the ticket detail of the active child product
                val efaTariffProvider =
                    DefaultTicketingEfaNetworkProvider(efa!!)
                val ticketDetailResult: Pair<TicketDetail?, TicketingError?> =
                    efaTariffProvider.requestTicketDetails(
                        tariff = product.tariff ?: "",
                        ticketId = (tempActiveChildProduct ?: return TicketingError(ErrorCode.NotValidCombination.code, "")).efaId,
                        date = paramDateTime?.resolveDateTime() ?: DateTime()
                    )

                // A provider error is returned before the product is changed.
                if (ticketDetailResult.second != null) return ticketDetailResult.second

                // returned ticket detail
                val ticketDetail = ticketDetailResult.first

                // update child product details
                val updatedChildProduct =
                    tempActiveChildProduct.copy(
                        price = Price(total = ticketDetail?.priceBrutto ?: 0.00),
                        ticketDetail = ticketDetailResult.first
                    )

                // update the product ticket detail and the active child product
                product.mainTicketDetail = ticketDetailResult.first
                product.activeChildProduct = updatedChildProduct
            }
        } else {
            // child products are not available, set the active child product from the product data
            if (productHasChildProducts) {

                product.activeChildProduct = ChildProduct(
                    efaId = product.efaId,
                    name = product.name,
                    ticketDetail = product.mainTicketDetail
                )

                // The price is set only when the main ticket detail carries a gross price.
                if (product.mainTicketDetail?.priceBrutto != null) {
                    product.activeChildProduct!!.price =
                        Price(total = product.mainTicketDetail!!.priceBrutto)
                }
            }
        }

        //validate the unit credits if active child not null & credit amount > 1
        return if (product.activeChildProduct != null && product.totalCredit > 1) {
            checkAndAdjustAvailableCredit(product, efa!!, shopBackend, loginParameters, shoppingCart)
        } else {
            null
        }
    }


    /**
     * Checks permission only when login parameters are given. Then, for products with child
     * products, it keeps the target zone and price level consistent with the chosen origin.
     */
    override suspend fun validateTicketCredit(
        product: Product,
        productHasChildProducts: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efa: Efa?,
        loginParameters: LoginParameters?,
    ): TicketingError? {
        loginParameters?.let {
            val validationError = checkPermission(
                product = product,
                login = loginParameters,
                backend = personalizationBackend
            )
            if (validationError != null)
                return validationError
        }
        if (productHasChildProducts) {
            // Each option is the first of its type found by a fresh scan of the product's options.
            val priceLevels = sequence(ProductOptionCollector(product)).firstOrNull { option ->
                option is PriceLevelProductionOption?
            } as PriceLevelProductionOption?
            val origin = sequence(ProductOptionCollector(product)).firstOrNull { option ->
                option is OriginZoneIdProductOption?
            } as OriginZoneIdProductOption?
            val target = sequence(ProductOptionCollector(product)).firstOrNull { option ->
                option is TargetZoneIdProductOption?
            } as TargetZoneIdProductOption?

            if (priceLevels?.descriptor != null && origin != null && target != null) {
                // The target stays disabled until an origin value exists.
                target.isEnabled = false
                if (origin.actualDataValue != null) {
                    // With triples ("1","A","B"), ("2","A","C"), ("3","D","B") and origin A, the
                    // targets are [B, C] and the target is enabled.
                    val availableTarget =
                        priceLevels.descriptor!!.filter { it.second == origin.actualDataValue }.map { it.third }
                    target.availableZones = availableTarget
                    target.isEnabled = availableTarget.isNotEmpty()
                    // A target not paired with the origin is replaced by the first allowed zone,
                    // and the stale price level is cleared. first() requires the origin to appear
                    // in at least one triple.
                    if (!target.availableZones!!.contains(target.actualString)) {
                        target.actualData = target.availableZones!!.first()
                        priceLevels.setActualData(null)
                    }

                    if (origin.actualDataValue != null && target.actualString != null) {
                        // first throws if no triple pairs the two zones. The chosen triple's first
                        // field is passed as both arguments, so ("1","A","B") gives
                        // PriceLevel("1","1").
                        val pricelevel = priceLevels.descriptor!!.first { it.second == origin.actualDataValue && it.third == target.actualString }
                        priceLevels.setActualData(PriceLevel(pricelevel.first, pricelevel.first))
                    }
                }
            }
            // Called only after the zone and price level options have been updated above.
            selectMatchingChildProduct(product)
        }
        // Once permission passes, the zone and price level handling never produces an error.
        return null
    }
}
