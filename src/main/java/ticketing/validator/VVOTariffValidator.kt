/*
 * Validates and resolves tickets for the "vvo" tariff: it builds a product's selectable options
 * from blueprint JSON, keeps price level and zone selections consistent as they change, and asks
 * the EFA network provider for tariff areas and ticket details. validateProduct compares the
 * current options with those of the product it handled last, held in previousProduct, to decide
 * which dependent selections to clear and which zone lists to reload. setUpActiveChildProduct
 * turns the chosen child product and zones into a ticket detail request and stores the priced
 * child and detail back on the product. resolveProduct instead builds a product with fixed options
 * straight from a ProductDataForm, using the private helpers at the end for display names and zone
 * labels.
 */
package ticketing.validator

import kotlinx.serialization.json.JsonObject
import app.device.DateTime
import app.solvatix.OptionsParser
import http.PersonalizationBackend
import http.ShopBackend
import model.Efa
import shop.provider.DefaultTicketingEfaNetworkProvider
import ticketing.AuthorizationPermissionProductionOption
import ticketing.ChildProduct
import ticketing.DateTimeProductOption
import ticketing.EndStopProductOption
import ticketing.EndZoneIdProductOption
import ticketing.PassengerInfoProductOption
import ticketing.Price
import ticketing.PriceLevel
import ticketing.PriceLevelProductionOption
import ticketing.Product
import ticketing.ProductDescription
import ticketing.ProductNumberOption
import ticketing.ProductOption
import ticketing.StartStopProductOption
import ticketing.TargetZoneIdProductOption
import ticketing.ValidUntilProductOption
import ticketing.blueprint.ParentProductBlueprint
import ticketing.data.LoginParameters
import ticketing.data.ProductDataForm
import ticketing.data.TicketDetail
import ticketing.error.ErrorCode
import ticketing.error.ErrorKind
import ticketing.error.TicketingError
import ticketing.error.productDataFormError
import ticketing.shop.ShoppingCart

/**
 * The only state is previousProduct, which is shared by every product validated through one
 * instance, so each comparison is made against whichever product this instance validated last.
 */
class VVOTariffValidator : TariffValidator() {
    /**
     * Compared case-insensitively with product.tariff in the fallback search of
     * findMatchingProduct.
     */
    override val tariffPrefix: String = "vvo"

    // Product validated last, used to detect which selections changed since then
    private var previousProduct: Product? = null

    /**
     * Each OptionsParser call may return null, and then that option is left out. The others are
     * appended in a fixed order: price level, target zone, end zone, start stop, valid from, valid
     * until, product number and ticket holder. Later code looks options up by type with
     * firstOrNull. A null blueprint passes a null tariff to OptionsParser.create and null child
     * products to the price level option.
     */
    override fun createProductOptions(
        product: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        isPlantext: Boolean
    ): List<ProductOption> {
        val result = mutableListOf<ProductOption>()
        // Do the options
        val options = OptionsParser.create(product?.tariff)
        options.priceLevelOption(
            blueprintListObject,
            product?.childProducts
        )?.let { priceLevel -> result.add(priceLevel) }
        options.destinationZoneIdOption(blueprintListObject, false)?.let { targetZone -> result.add(targetZone) }
        options.createEndZoneOption(blueprintListObject, false)?.let { endZone -> result.add(endZone) }
        options.startStopOption(blueprintListObject, false)?.let { startStop -> result.add(startStop) }
        options.validFromOption(
            blueprintListObject,
            isPlantext
        )?.let { dateTime -> result.add(dateTime) }
        options.validUntilOption(blueprintListObject)?.let { validUntil ->
            result.add(validUntil)
        }
        options.productNumberOption(blueprintListObject)?.let { productNumber ->
            result.add(productNumber)
        }
        options.ticketHolderOption(blueprintListObject)?.let { passengerInfo ->
            result.add(passengerInfo)
        }
        return result
    }

    /**
     * Makes no network call; it returns the ticket detail stored on the product, which
     * setUpActiveChildProduct fills after a successful request.
     */
    override suspend fun fetchTariff(
        efa: Efa,
        product: Product
    ): Pair<TicketDetail?, TicketingError?> {
        return Pair(product.ticketDetail, null)
    }

    /**
     * Returns an empty string when the product has no active child product.
     */
    override fun getProductCode(product: Product): String {
        return product.activeChildProduct?.efaId ?: ""
    }

    override fun findMatchingProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        validate: Boolean
    ): Product? {
        // Only the part before the first underscore is compared, so "abc_2" is matched as "abc".
        // An id that is empty or starts with "_" gives an empty string and no match.
        val efaId = productDataForm.efaId.split("_")[0]
        if (efaId.isEmpty()) {
            return null
        }
        // First pass: an exact match against any child product's id, of any tariff. The first
        // product in list order wins.
        for (product in productList) {
            for (child in product.childProducts) {
                if (child.efaId == efaId) {
                    return product
                }
            }
        }
        // Second pass: the candidate's active child id must equal the form id or be a prefix of
        // it, and only products whose tariff equals tariffPrefix, ignoring case, are accepted.
        for (candidate in productList) {
            if (getProductCode(candidate) == efaId || efaId.startsWith(getProductCode(candidate))) {
                if (candidate.tariff.equals(this.tariffPrefix, ignoreCase = true)) {
                    return candidate
                }
            }
        }
        return null
    }

    override fun validateProductDataForm(
        productDataForm: ProductDataForm,
        usableProductOptions: List<ProductOption>
    ): TicketingError? {
        // A useQuota of zero or below is rejected before any option is looked at.
        if (productDataForm.useQuota < 1) {
            return TicketingError.productDataFormError(
                ErrorKind.UseQuotaIsLessThanOne.code,
                "Use quota cannot be less than 1"
            )
        }
        return null
    }

    /**
     * Picks or keeps the active child product, requests its ticket detail for the chosen date,
     * price level and zones, and stores the priced result on the product. It then checks the
     * available credit. An error from any lookup or request is returned at once, and the product
     * is left as it was.
     */
    override suspend fun setUpActiveChildProduct(
        product: Product,
        afterSelection: Boolean,
        efa: Efa?,
        shop: ShopBackend,
        loginData: LoginParameters,
        shoppingCart: ShoppingCart
    ): TicketingError? {
        // Without child products only the unit count is handled
        if (!(afterSelection && product.childProducts.isEmpty())) {
            val dateTimeOption = productOptions(product).firstOrNull { it is DateTimeProductOption? } as DateTimeProductOption?
            var selected: Pair<ChildProduct?, TicketingError?>? = null
            // A child is only looked up from the price level after a user selection or when none
            // is active yet. Otherwise selected stays null and the existing active child is reused
            // below.
            if (afterSelection || product.activeChildProduct == null) {
                logger.debug { "getActiveChildProductFromPriceLevel" }
                selected = findActiveChildProduct(product)
            }
            selected?.second?.let { return it }
            // After a selection, finding no child counts as an invalid combination, even when the
            // lookup itself raised no error.
            if (afterSelection && selected?.first == null) {
                return TicketingError(ErrorCode.NotValidCombination.code, "")
            }
            logger.debug { "activechild result=${selected?.first?.toString()}" }
            val targetZoneOption = productOptions(product).firstOrNull { it is TargetZoneIdProductOption? } as TargetZoneIdProductOption?
            val endZoneOption = productOptions(product).firstOrNull { it is EndZoneIdProductOption? } as EndZoneIdProductOption?
            val priceLevelOption = productOptions(product).firstOrNull { it is PriceLevelProductionOption? } as PriceLevelProductionOption?
            val productNumberOption = productOptions(product).firstOrNull { it is ProductNumberOption? } as ProductNumberOption?
            val activeChild = if (!afterSelection && product.activeChildProduct != null) {
                product.activeChildProduct
            } else {
                selected?.first
            }
            logger.debug { "tempactivechild !=null ->${activeChild != null}" }

            // Zone values are stored as "name;areaId"
            var startZone = targetZoneOption?.actualData?.split(";")?.lastOrNull()
            // Without a target zone option, the start zone falls back to the first area of the
            // first relation in the stored ticket detail.
            if (targetZoneOption == null) {
                startZone = product.ticketDetail?.areas?.firstOrNull()?.areas?.firstOrNull()?.areaId
            }
            val areaCount = product.ticketDetail?.areas?.firstOrNull()?.areas?.size ?: 0
            var endZone = endZoneOption?.actualData?.split(";")?.lastOrNull()
            var viaZone: String? = null
            // Outside a selection, the stored ticket detail overrides the end zone option. For
            // areas [A, B, C], the end zone becomes C and the via zone B. For [A, B], the end zone
            // is B and there is no via zone.
            if (!afterSelection && areaCount >= 2) {
                endZone = product.ticketDetail?.areas?.firstOrNull()?.areas?.lastOrNull()?.areaId
                if (areaCount == 3) {
                    viaZone = product.ticketDetail?.areas?.firstOrNull()?.areas?.getOrNull(1)?.areaId
                }
            }
            val now = DateTime()
            val selectedDate = dateTimeOption?.actualDateTime ?: now
            // Dates in the past are requested as now
            val requestDate = if (selectedDate.compareTo(now) < 0) now else selectedDate
            // efa must be non-null at this point. A missing active child returns
            // NotValidCombination before any request is made. The product number is only pinned
            // outside a selection, so a fresh selection is priced without a preset product id.
            var result = DefaultTicketingEfaNetworkProvider(efa!!).requestTicketDetails(
                product.tariff ?: "",
                (activeChild ?: return TicketingError(ErrorCode.NotValidCombination.code, "")).efaId,
                requestDate,
                priceLevel = priceLevelOption?.actualDataValue?.value,
                originZone = startZone,
                targetZone = endZone,
                productId = if (!afterSelection && productNumberOption != null) productNumberOption.actualData else null,
                viaZone = viaZone
            )
            result.second?.let { return it }

            // Multi unit tickets are requested again with the zones of the first answer
            if ("MULTIUNITS" == result.first?.timeValidity) {
                // The repeated request keeps the start zone and date, but takes its end and via
                // zones and product id from the first answer, using the same two- or three-area
                // rule as above. Its result replaces the first.
                val multiUnitAreaCount = result.first?.areas?.firstOrNull()?.areas?.size ?: 0
                var multiUnitEndZone: String? = null
                var multiUnitViaZone: String? = null
                if (multiUnitAreaCount >= 2) {
                    multiUnitEndZone = result.first?.areas?.firstOrNull()?.areas?.lastOrNull()?.areaId
                    if (multiUnitAreaCount == 3) {
                        multiUnitViaZone = result.first?.areas?.firstOrNull()?.areas?.getOrNull(1)?.areaId
                    }
                }
                result = DefaultTicketingEfaNetworkProvider(efa).requestTicketDetails(
                    product.tariff ?: "",
                    activeChild.efaId,
                    requestDate,
                    priceLevel = priceLevelOption?.actualDataValue?.value,
                    originZone = startZone,
                    targetZone = multiUnitEndZone,
                    productId = result.first?.product?.productId,
                    viaZone = multiUnitViaZone
                )
                result.second?.let { return it }
            }

            val ticketDetail = result.first
            // A detail without a product id is treated as unavailable, and nothing is written to
            // the product.
            if (ticketDetail?.product?.productId.isNullOrEmpty()) {
                return TicketingError(ErrorCode.TicketDetailsNotAvailable.code, "ProductID not available")
            }
            // The product number option is filled from ticketDetail.properties.productId, which is
            // a different field from the product.productId checked just above.
            val numberOption = productOptions(product).firstOrNull { it is ProductNumberOption? } as ProductNumberOption?
            if (numberOption != null && ticketDetail != null) {
                numberOption.actualData = ticketDetail.properties.productId
            }
            val validUntilOption = productOptions(product).firstOrNull { it is ValidUntilProductOption? } as ValidUntilProductOption?
            if (validUntilOption != null) {
                validUntilOption.actualData = ticketDetail?.validTo
            }
            // The child is copied with the gross price from the detail, falling back to 0.0 when
            // no price is given. Storing both on the product makes fetchTariff return this detail
            // later.
            val updatedChild = activeChild.copy(
                price = Price(ticketDetail?.priceBrutto ?: 0.0),
                ticketDetail = ticketDetail
            )
            product.ticketDetail = ticketDetail
            product.activeChildProduct = updatedChild
        }

        // The credit check is skipped only when totalCredit is at most 1 and numberOfUnits is at
        // most 1 or missing. For example, a totalCredit of 1 with numberOfUnits 4 still reaches
        // checkAndAdjustAvailableCredit. This also runs on the branch that skipped the request
        // above, and it needs a non-null efa.
        if (product.activeChildProduct != null) {
            if (product.totalCredit <= 1) {
                val unitCount = product.ticketDetail?.properties?.numberOfUnits ?: 0
                if (unitCount <= 1) {
                    return null
                }
            }
            checkAndAdjustAvailableCredit(product, efa!!, shop, loginData, shoppingCart)
        }
        return null
    }

    override suspend fun validateProduct(
        product: Product,
        efaLoginRequired: Boolean,
        shopBackend: PersonalizationBackend?,
        efa: Efa?,
        loginData: LoginParameters?
    ): TicketingError? {
        // Without a required EFA login, nothing is checked and previousProduct is not updated.
        if (!efaLoginRequired) {
            return null
        }
        selectMatchingChildProduct(product)
        val productNumberOption = productOptions(product).firstOrNull { it is ProductNumberOption? } as ProductNumberOption?
        val priceLevelOption = productOptions(product).firstOrNull { it is PriceLevelProductionOption? } as PriceLevelProductionOption?
        val previousPriceLevelOption = previousProduct?.let { previous ->
            previous.options.firstOrNull { it is PriceLevelProductionOption? } as PriceLevelProductionOption?
        }
        val startStopOption = productOptions(product).firstOrNull { it is StartStopProductOption? } as StartStopProductOption?
        val targetZoneOption = productOptions(product).firstOrNull { it is TargetZoneIdProductOption? } as TargetZoneIdProductOption?
        val previousTargetZoneOption = previousProduct?.let { previous ->
            previous.options.firstOrNull { it is TargetZoneIdProductOption? } as TargetZoneIdProductOption?
        }
        val endZoneOption = productOptions(product).firstOrNull { it is EndZoneIdProductOption? } as EndZoneIdProductOption?
        val previousEndZoneOption = previousProduct?.let { previous ->
            previous.options.firstOrNull { it is EndZoneIdProductOption? } as EndZoneIdProductOption?
        }
        val dateTimeOption = productOptions(product).firstOrNull { it is DateTimeProductOption? } as DateTimeProductOption?

        if (priceLevelOption?.actualDataValue != previousPriceLevelOption?.actualDataValue && productNumberOption != null) {
            productNumberOption.actualData = null
        }
        // Without a price level value or a target zone option, nothing more can be loaded, but the
        // product is still remembered for the next comparison.
        if (priceLevelOption?.actualDataValue == null || targetZoneOption == null) {
            previousProduct = product
            return null
        }
        val priceLevelId = priceLevelOption.actualDataValue!!.value

        // Start zones are only reloaded when missing or when the price level changed
        if (targetZoneOption.availableZones.isNullOrEmpty() || priceLevelOption.actualDataValue != previousPriceLevelOption?.actualDataValue) {
            // Everything that depends on the start zone is cleared before the start zones are
            // reloaded.
            startStopOption?.actualData = null
            endZoneOption?.actualData = null
            endZoneOption?.availableZones = null
            productNumberOption?.actualData = null
            // Start areas are requested for the tariff, the chosen date or now, the selected child
            // id and the price level. An error returns before previousProduct is updated, so the
            // next call still compares with the older product.
            val startZones = DefaultTicketingEfaNetworkProvider(efa!!).requestTariffArea(
                product.tariff!!,
                dateTimeOption?.actualData ?: DateTime(),
                product.selectedChild?.efaId ?: "",
                priceLevelId
            )
            startZones.second?.let { return it }
            var startZoneResults = startZones.first
            if (startZoneResults != null) {
                // When the price level is "12" and "14" is also offered, start zones whose first
                // area id is "10" are dropped from the list.
                if (priceLevelId == "12") {
                    if (priceLevelOption.availablePriceLevels.any { it.value == "14" }) {
                        startZoneResults = startZoneResults.filter {
                            it.relationKeys!!.first().areas!!.first().areaId != "10"
                        }
                    }
                }
                // Each entry is built from the first area of the first relation key as
                // "areaName;areaId". Any null along that path throws.
                targetZoneOption.availableZones = startZoneResults.map {
                    it.relationKeys!!.first().areas!!.first().areaName!! + ";" + it.relationKeys!!.first().areas!!.first().areaId!!
                }
                // A current selection that is missing from the new list becomes null. In every
                // other case the first listed zone is selected, even when the current one is in
                // the list. With zones [X;1, Y;2], a selection of Y;2 becomes X;1, Z;9 becomes
                // null, and no selection becomes X;1.
                val selectedStartZone = if (!targetZoneOption.actualData.isNullOrEmpty() &&
                    !targetZoneOption.availableZones!!.contains(targetZoneOption.actualData!!)
                ) {
                    logger.debug { "resetting set origin zones" }
                    null
                } else {
                    targetZoneOption.availableZones?.firstOrNull()
                }
                targetZoneOption.actualData = selectedStartZone
            }
        }

        // A changed start zone invalidates the end zone and the product number. The end zone list
        // is reloaded below because the start zone no longer matches the previous one.
        if (previousTargetZoneOption?.actualData != targetZoneOption.actualData) {
            endZoneOption?.actualData = null
            productNumberOption?.actualData = null
        }
        if (endZoneOption != null && !targetZoneOption.actualData.isNullOrEmpty()) {
            // End zones are only reloaded when missing or when the start zone changed
            if (endZoneOption.availableZones.isNullOrEmpty() || targetZoneOption.actualData != previousTargetZoneOption?.actualData) {
                // End areas are requested like the start areas, plus the id part after ";" of the
                // selected start zone.
                val endZones = DefaultTicketingEfaNetworkProvider(efa!!).requestTariffArea(
                    product.tariff!!,
                    dateTimeOption?.actualData ?: DateTime(),
                    product.selectedChild?.efaId ?: "",
                    priceLevelOption.actualDataValue!!.value,
                    targetZoneOption.actualData?.split(";")?.lastOrNull()
                )
                endZones.second?.let { return it }
                val endZoneResults = endZones.first
                if (endZoneResults != null) {
                    // End zone entries use the last area of the first relation key, and the first
                    // entry becomes the selection.
                    val values = endZoneResults.map {
                        it.relationKeys!!.first().areas!!.last().areaName!! + ";" + it.relationKeys!!.first().areas!!.last().areaId!!
                    }
                    endZoneOption.availableZones = values
                    endZoneOption.actualData = values.firstOrNull()
                }
            }
            // A changed end zone also invalidates the product number.
            if (endZoneOption.actualData != previousEndZoneOption?.actualData && productNumberOption != null) {
                productNumberOption.actualData = null
            }
        }
        // The start stop is enabled only when a start zone is set and the end zone is either
        // absent as an option or set.
        startStopOption?.isEnabled = targetZoneOption.actualData != null &&
            (endZoneOption == null || endZoneOption.actualData != null)
        previousProduct = product
        return null
    }

    /**
     * Builds a product from a ProductDataForm: it checks the id, finds a matching product, checks
     * the area restriction and validates each option. It then returns a copy whose options are
     * fixed to the form's values and whose only child is built from the form. The first failing
     * check returns a null product with its error.
     */
    override suspend fun resolveProduct(
        productDataForm: ProductDataForm,
        availableProducts: List<Product>,
        childProductOverride: Map<String, ProductDescription>,
        efa: Efa?
    ): Pair<Product?, TicketingError?> {
        if (productDataForm.efaId.isEmpty()) {
            return Pair(
                null,
                TicketingError.productDataFormError(
                    ErrorKind.NotValidEfaId.code,
                    "Efa id is not valid"
                )
            )
        }
        val product = findMatchingProduct(productDataForm, availableProducts, false)
            ?: return Pair(
                null,
                TicketingError.productDataFormError(
                    ErrorKind.NoMatchingProduct.code,
                    "There isn't a matching product"
                )
            )

        // A product without an area restriction accepts any form. Otherwise the form's restriction
        // must match, ignoring case.
        if (product.areaRestriction != null && !product.areaRestriction.equals(
                productDataForm.areaRestriction,
                ignoreCase = true
            )
        ) {
            return Pair(
                null,
                TicketingError.productDataFormError(
                    ErrorKind.AreaRestrictionNotMet.code,
                    "The area restriction of the data form does not match the product's restriction"
                )
            )
        }

        val options2 = mutableListOf<ProductOption>()
        val configurableOptions = product.configurableOptions
        validateProductDataForm(productDataForm, configurableOptions)?.let { return Pair(null, it) }

        // Each configurable option is validated against the form first, and the first failure
        // aborts with its error.
        for (optionResult2 in configurableOptions) {
            val r = validateProductOption(optionResult2, productDataForm)
            if (!r.first) {
                return Pair(null, r.second)
            }
            val validateOptions = when (optionResult2) {
                is DateTimeProductOption -> {
                    // FIXED_NOW options are copied unchanged. All others take the form's validFrom
                    // as their initial value, actual value and earliest date.
                    if (optionResult2.type == DateTimeProductOption.DateTimeOptionType.FIXED_NOW) {
                        optionResult2.copy()
                    } else {
                        val validFrom = productDataForm.validFrom
                        optionResult2.copy(
                            type = optionResult2.type,
                            initialData = validFrom,
                            actualData = validFrom,
                            earliestDate = validFrom
                        )
                    }
                }

                is ValidUntilProductOption -> {
                    optionResult2.copy()
                }

                is PriceLevelProductionOption -> {
                    // The price level is fixed to the single level from the form, labelled by
                    // zoneLabelFor.
                    val tzdDisplay = zoneLabelFor(productDataForm)
                    val actualData = PriceLevel(
                        productDataForm.priceLevel,
                        tzdDisplay
                    )
                    optionResult2.copy(
                        isFixed = true,
                        availablePriceLevels = listOf(
                            PriceLevel(
                                productDataForm.priceLevel,
                                tzdDisplay
                            )
                        ),
                        initialData = actualData,
                        actualData = actualData
                    )
                }

                is StartStopProductOption -> {
                    val start = productDataForm.originStop
                    optionResult2.copy(
                        initialData = productDataForm.originStop,
                        actualData = start
                    )
                }

                is EndStopProductOption -> {
                    optionResult2.copy(
                        initialData = productDataForm.destinationStop,
                        actualData = productDataForm.destinationStop
                    )
                }

                is TargetZoneIdProductOption -> {
                    // The zone value keeps the "name;id" layout. Name "A" with id "5" gives "A;5",
                    // a missing or empty name gives "5", and no area gives "".
                    val target = productDataForm.areas.firstOrNull()?.areas?.firstOrNull()?.areaName
                    val zonePrefix = if (target == null || target.isEmpty()) "" else "${productDataForm.areas.firstOrNull()?.areas?.firstOrNull()?.areaName};"
                    val tagDataValueWithAreas = zonePrefix + (productDataForm.areas.firstOrNull()?.areas?.firstOrNull()?.areaId ?: "")
                    optionResult2.copy(
                        isFixed = true,
                        initialData = tagDataValueWithAreas,
                        actualData = tagDataValueWithAreas
                    )
                }

                is ProductNumberOption -> {
                    optionResult2.copy(
                        isFixed = true,
                        initialData = productDataForm.title,
                        actualData = productDataForm.title
                    )
                }

                is AuthorizationPermissionProductionOption -> {
                    optionResult2.copy()
                }

                is PassengerInfoProductOption -> {
                    optionResult2.copy()
                }

                else -> {
                    continue // skip
                }
            }
            options2.add(validateOptions)
        }

        var childProduct: ChildProduct? = null
        // A child's description is only used when the product has exactly one child. Otherwise the
        // form's description is used.
        if (product.childProducts.size == 1) {
            childProduct = product.childProducts.first()
        }

        var priceRawDescMap = productDataForm.description
        if (childProduct != null) {
            priceRawDescMap = childProduct.description
        }
        val ticketDetail = TicketDetail(relationKeys = productDataForm.areas)

        // The id is trimmed at the first underscore, as in findMatchingProduct.
        val rawEfaId = productDataForm.efaId.split("_")[0]
        val customOption = resolveZoneOption(
            productDataForm = productDataForm,
            childProductOverride = childProductOverride,
            efaId = rawEfaId,
            product = product
        )

        val productName = productDataForm.productName
        // A null or empty description falls back to the product's own description.
        val displayName = if (priceRawDescMap.isNullOrEmpty()) product.description else priceRawDescMap
        val customName = customOption.description
        val customRaw = customOption.shortDescription
        val useQuota = productDataForm.useQuota
        val priceLevel = listOf(productDataForm.priceLevel)
        val fixedPrice = Price(productDataForm.price)
        val productData = ChildProduct(
            efaId = rawEfaId,
            name = customName,
            description = displayName,
            shortDescription = customRaw,
            priceLevels = priceLevel,
            price = fixedPrice,
            ticketDetail = ticketDetail,
            priceLevelDisplay = productName,
            useQuota = useQuota
        )

        // The resulting copy has no child products and no custom optional options, and its only
        // active child is the one built from the form.
        return Pair(
            product.copy(
                configurableOptions = options2,
                childProducts = emptyList(),
                customOptionalOptions = emptyList(),
                mainTicketDetail = ticketDetail,
                activeChildProduct = productData
            ),
            null
        )
    }

    /**
     * Without an override for the id, the product's name and tariffDisplay are used. Empty
     * override fields also fall back to them. For border area forms, the description is taken from
     * the "grenzraum" entry of the override's map, then of the product's map, and then the name.
     * The short description is never affected by this.
     */
    private fun resolveZoneOption(
        productDataForm: ProductDataForm,
        childProductOverride: Map<String, ProductDescription>,
        efaId: String,
        product: Product
    ): ProductDescription {
        val source = childProductOverride[efaId] ?: return ProductDescription(
            description = product.name,
            shortDescription = product.tariffDisplay ?: ""
        )

        val customName = source.description.ifEmpty { product.name }
        val custom = source.shortDescription.ifEmpty { product.tariffDisplay ?: "" }
        val resolvedTariff = if (isBorderAreaForm(productDataForm)) {
            source.rawDescriptionMap?.get("grenzraum")
                ?: product.rawDescriptionMap?.get("grenzraum")
                ?: customName
        } else {
            customName
        }

        return ProductDescription(
            description = resolvedTariff,
            shortDescription = custom
        )
    }

    /**
     * The label is chosen by the form's price level and then by efaId prefixes, and unknown levels
     * give "". For example, level "12" with an efaId starting "103" gives "Tarifzone Dresden" with
     * one area, but "Grenzraum" with two areas, because isBorderAreaForm is checked first. Level
     * "18" compares the whole efaId, not a prefix.
     */
    private fun zoneLabelFor(productDataForm: ProductDataForm): String {
        val efaId = productDataForm.efaId
        val count = productDataForm.priceLevel

        return when (count) {
            "14" -> "Tarifzone Dresden"
            "12" -> if (isBorderAreaForm(productDataForm)) {
                "Grenzraum"
            } else if (efaId.startsWith("102") || efaId.startsWith("15012") || efaId.startsWith("15212") || efaId.startsWith("20212") || efaId.startsWith("20312") || efaId.startsWith("20512") || efaId.startsWith("25512") || efaId.startsWith("20412")) {
                "1 Tarifzone"
            } else if (efaId.startsWith("103")) {
                "Tarifzone Dresden"
            } else {
                "1 Tarifzone (außer Tarifzone Dresden)"
            }
            "16" -> "2 Tarifzonen"
            "18" -> if (listOf("30018", "30218", "30518", "35018", "35218").contains(efaId)) {
                "1 Tarifzone und umliegende"
            } else {
                "3 Tarifzonen"
            }
            "20" -> "VVO-Verbundraum"
            else -> ""
        }
    }

    /**
     * Both conditions must hold: the efaId starts with one of the listed prefixes, and the first
     * relation of the form has more than one area. For example, "1503" matches the prefix "150",
     * but it still returns false when only one area is given.
     */
    private fun isBorderAreaForm(productDataForm: ProductDataForm): Boolean {
        val borderProducts = listOf(
            "100",
            "102",
            "103",
            "150",
            "152",
            "300",
            "302",
            "305",
            "352",
            "350"
        )
        val isBorderDocument = borderProducts.any { productId ->
            productDataForm.efaId.startsWith(productId)
        }
        val isMultiAreatDocument = (productDataForm.areas.firstOrNull()?.areas?.size ?: 0) > 1
        return isBorderDocument && isMultiAreatDocument
    }

}
