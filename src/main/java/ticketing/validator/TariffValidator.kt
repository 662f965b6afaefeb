package ticketing.validator

import http.PersonalizationBackend
import http.ShopBackend
import ticketing.blueprint.DocumentType
import ticketing.blueprint.ParentProductBlueprint
import catalog.BlueprintList
import model.Efa
import personalization.TicketEntitlement
import ticketing.error.ErrorCode
import ticketing.error.ErrorKind
import ticketing.error.TicketingError
import errors.productDataFormError
import app.logging.Logger
import app.logging.LoggerFactory
import model.Area
import ticketing.data.LoginParameters
import model.ProductDataForm
import ticketing.data.TicketDetail
import shop.provider.DefaultPersonalizationNetworkProvider
import shop.provider.DefaultShopNetworkProvider
import shop.provider.DefaultTicketingEfaNetworkProvider
import options.getProductOption
import products.AreaProductOption
import products.AreaRestriction
import products.CardProductOption
import ticketing.ChildProduct
import products.ClassLevelProductOption
import products.CountryProductOption
import products.CountryRelationProductOption
import products.CreditProductOption
import ticketing.DateTimeProductOption
import products.DestinationProductOption
import ticketing.ParkingPlaceProductOption
import ticketing.PassengerTypeProductOption
import products.PersonalDataProductOption
import products.PersonalizationProductOption
import ticketing.Price
import ticketing.PriceLevel
import products.PriceLevelProductOption
import products.Product
import ticketing.ProductOption
import ticketing.QuotaPurchaseInfo
import products.RequiredTicketEntitlementProductOption
import products.RouteIdProductOption
import products.RouteProductOption
import products.StopAreaProductOption
import products.StopProductOption
import products.TicketProductOption
import products.TravellerPaymentProductOption
import products.TravellerProductOption
import products.ValidityProductOption
import products.ZoneProductOption
import ticketing.shop.CreditMyTicket
import ticketing.shop.ShoppingCart
import app.device.DateTime
import kotlin.math.ceil

/**
 * Every tariff specific implementation of how to handle
 * a product of that tariff is placed in a class
 * which inherits this class.
 */
abstract class TariffValidator {

    /**
     * The name of the tariff handled by this validator,
     * compared case-insensitively with a product's tariff.
     */
    abstract val tariffPrefix: String

    /**
     * Lazy, so the abstract tariffPrefix is read only on first use, after the subclass has set it.
     * Read during base construction it would still be null. The prefix-based name is used only
     * when the class has no simple name, as with an anonymous subclass.
     */
    private val serviceHolder = lazy {
        LoggerFactory.getLogger(this::class.simpleName ?: tariffPrefix + "TariffValidator") }
    protected val service: Logger
        get() = serviceHolder.value

    /**
     * Creates the product options of the tariff.
     */
    abstract fun createProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: BlueprintList,
        useOptionDefaults: Boolean,
    ): List<ProductOption>

    /**
     * Creates the default product options of the tariff; none unless overridden.
     */
    open fun createDefaultProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: BlueprintList,
        useOptionDefaults: Boolean): List<ProductOption> {
        // Returns an empty list, so a tariff without defaults contributes no default options.
        return listOf()
    }

    /**
     * Returns the product of the original product list
     * which matches the product data form.
     */
    abstract fun findMatchingProduct(
        productDataForm: ProductDataForm,
        originalProductList: List<Product>,
        tariffProductSearch: Boolean,
    ): Product?

    /**
     * Finds the product of a credit ticket, first by its credited efa id
     * within this tariff, then by its efa id.
     */
    open fun findCreditedProduct(
        creditTicket: CreditMyTicket,
        originalProductList: List<Product>,
    ): Pair<Product?, TicketingError?> {
        if (creditTicket.efaId.isEmpty()) {
            val err = TicketingError.productDataFormError(
                ErrorKind.NotValidEfaId.code, "Efa id is not valid")
            return Pair(null, err)
        }

        var origProduct: Product? = null
        // Prefers a product of this tariff whose efa id is the ticket's credited efa id. Only if
        // none exists does any product with the ticket's own efa id match, whatever its tariff.
        for (p in originalProductList) {
            if (p.efaId == creditTicket.creditedEfaId
                && p.tariff.equals(tariffPrefix, ignoreCase = true)) {
                origProduct = p
                break
            }
        }
        if (origProduct == null) {
            for (p in originalProductList) {
                if (p.efaId == creditTicket.efaId) {
                    origProduct = p
                    break
                }
            }
        }
        if (origProduct == null) {
            val err = TicketingError.productDataFormError(
                ErrorKind.NoMatchingProduct.code, "There isn't a matching product")
            return Pair(null, err)
        } else {
            return Pair(origProduct, null)
        }
    }

    /**
     * Resolves and returns a `Product` where its options and its child product are defined
     * after validation of the product data form.
     */
    open suspend fun resolveProduct(
        productDataForm: ProductDataForm,
        originalProductList: List<Product>,
        areaRestrictionMap: Map<String, AreaRestriction>,
        efa: Efa,
    ): Pair<Product?, TicketingError?> {
        val productId: String = productDataForm.efaId

        if (productId.isEmpty()) {
            val err = TicketingError.productDataFormError(
                ErrorKind.NotValidEfaId.code, "Efa id is not valid")
            return Pair(null, err)
        }

        val origProduct: Product? = findMatchingProduct(productDataForm, originalProductList, false)
        if (origProduct == null) {
            val code = ErrorKind.NoMatchingProduct.code
            val err = TicketingError.productDataFormError(code, "There isn't a matching product")
            return Pair(null, err)
        }

        // A product without a restriction accepts any data form. Otherwise the two values must
        // match, ignoring case.
        if (origProduct.areaRestriction != null
            && !origProduct.areaRestriction.equals(productDataForm.areaRestriction, ignoreCase = true)) {
            val err = TicketingError.productDataFormError(
                ErrorKind.AreaRestrictionNotMet.code,
                "The area restriction of the data form does not match the product's restriction")
            return Pair(null, err)
        }

        val updatedProductOptions = arrayListOf<ProductOption>()
        val originProductOptions = origProduct.configurableOptions
        var err = validateProductDataForm(productDataForm, originProductOptions)
        if (err != null) {
            return Pair(null, err)
        }

        // Each option is validated and then filled from the form. The first invalid option aborts
        // the whole resolution. Options that updateProductOption maps to null are left out of the
        // resolved product.
        for (productOption in originProductOptions) {
            val hasError = validateProductOption(productOption, productDataForm)
            if (!hasError.first) {
                return Pair(null, hasError.second)
            }
            val prOption = updateProductOption(productOption, productDataForm)
            if (prOption != null) {
                updatedProductOptions.add(prOption)
            }
        }

        val travellerIds = productDataForm.travellers
        // Added whenever the form names travellers, after the product's own options and without
        // validation.
        if (!(travellerIds.isNullOrEmpty())) {
            // add the traveller payment option filled from the data form
            val option = TravellerPaymentProductOption(travellers = emptyList())
            val prOption = updateProductOption(option, productDataForm)
            if (prOption != null) {
                updatedProductOptions.add(prOption)
            }
        }

        val temporaryChildProducts = origProduct.childProducts
        // The priceRuleId comes from the child product only when there is exactly one child.
        // Otherwise the form's value is used, and the product's own value only when that is null
        // or empty.
        val activeChildProduct = if (temporaryChildProducts.size == 1) {
            temporaryChildProducts.first()
        } else {
            null
        }
        var productPriceRuleId = productDataForm.priceRuleId
        if (activeChildProduct != null) {
            productPriceRuleId = activeChildProduct.priceRuleId
        }
        val classLevelId: String
        val cabinClassCode: String
        // An entry keyed by the form's efa id overrides the product's areaId and relationId. An
        // empty field in it falls back to the product's value.
        if (areaRestrictionMap.containsKey(productId)) {
            classLevelId = areaRestrictionMap[productId]!!.areaId
            cabinClassCode = areaRestrictionMap[productId]!!.relationId
        } else {
            classLevelId = ""
            cabinClassCode = ""
        }
        val areaNumber: String = productDataForm.areaNumber
        val priceRuleId =
            if (productPriceRuleId.isNullOrEmpty()) origProduct.priceRuleId else productPriceRuleId
        val areaId = classLevelId.ifEmpty { origProduct.areaId }
        val relationId = cabinClassCode.ifEmpty { origProduct.relationId }
        val useQuota = productDataForm.useQuota
        val travellerCount = productDataForm.travellerCount
        val priceLevels = listOf(productDataForm.priceLevel)
        val childProduct = ChildProduct(
            efaId = productId,
            areaId = areaId,
            priceRuleId = priceRuleId,
            relationId = relationId,
            pricelevels = priceLevels,
            price = Price(productDataForm.price),
            areaNumber = areaNumber,
            travellerCount = travellerCount,
            useQuota = useQuota,
        )

        // The copy keeps only the filled options. Custom optional and additional options are
        // dropped, and the freshly built child product is the active one.
        return Pair(
            origProduct.copy(
                configurableOptions = updatedProductOptions,
                customOptionalOptions = emptyList(),
                additionalOptions = emptyList(),
                activeChildProduct = childProduct
            ),
            null)
    }

    /**
     * Returns the only child product matching the product options,
     * or the error to show when none or several match.
     */
    protected open fun getActiveChildProductFromPriceLevel(product: Product): Pair<ChildProduct?, TicketingError?> {
        // A single child product is returned without checking any option against it.
        if (product.childProducts.size == 1) {
            return Pair(product.childProducts.first(), null)
        }

        val pricelevelProductOption = product.getProductOption<PriceLevelProductOption?>()
        val parkingPlaceProductOption = product.getProductOption<ParkingPlaceProductOption?>()
        val passengerTypeProductOption = product.getProductOption<PassengerTypeProductOption?>()
        val personalizationProductOption = product.getProductOption<PersonalizationProductOption?>()
        val classLevelProductOption = product.getProductOption<ClassLevelProductOption?>()
        val travellerProductOption = product.getProductOption<TravellerProductOption?>()

        var childProducts: MutableList<ChildProduct> = mutableListOf()
        childProducts.addAll(product.childProducts)
        if (pricelevelProductOption != null) {
            service.debug("getActiveChildProductFromPriceLevel", PriceLevelFilterLog)
            // Filters run in sequence, each on the result of the previous one. A null selected
            // price level still filters, keeping only children whose levels contain null.
            childProducts = childProducts.filter {
                it.pricelevels.contains(pricelevelProductOption.selectedPriceLevel?.value)
            }.toMutableList()
        }
        // An error is reported only when a price level option exists. Without one, zero or several
        // matches return no child and no error.
        val error = if (pricelevelProductOption != null) {
            TicketingError(ErrorCode.StopIsNotMatchingThePriceLevel.code, "")
        } else null
        if (parkingPlaceProductOption != null) {
            service.debug("getActiveChildProductFromPriceLevel", ParkingPlaceFilterLog)
            childProducts = childProducts.filter {
                it.parkingPlaceId == parkingPlaceProductOption.parkingPlaceId
            }.toMutableList()
        }
        if (passengerTypeProductOption != null) {
            service.debug("getActiveChildProductFromPriceLevel", PassengerTypeFilterLog)
            childProducts = childProducts.filter {
                it.passengerType == passengerTypeProductOption.passengerType
            }.toMutableList()
        }
        if (personalizationProductOption != null) {
            personalizationProductOption.personalization?.efaId?.let { efaId ->
                childProducts = childProducts.filter { it.efaId == efaId }.toMutableList()
            }
        }
        if (classLevelProductOption != null) {
            val classLevel = classLevelProductOption.classLevel
            childProducts = childProducts.filter {
                it.classLevel == classLevel
            }.toMutableList()
        }
        // Traveller count filters only options allowing more than one traveller. No selection
        // counts as zero travellers.
        if (travellerProductOption != null && travellerProductOption.maxTravellers > 1) {
            val selectedTravellers = (travellerProductOption.selectedTravellers ?: emptyList()).size
            childProducts = childProducts.filter {
                it.travellerCount == selectedTravellers
            }.toMutableList()
        }

        // Succeeds only when exactly one child is left.
        if (childProducts.size <= 1 && childProducts.isNotEmpty()) {
            service.debug("getActiveChildProductFromPriceLevel", ChildProductFoundLog)
            return Pair(childProducts.firstOrNull(), null)
        }
        service.debug("getActiveChildProductFromPriceLevel", ChildProductNotFoundLog)
        return Pair(null, error)
    }

    /**
     * Selects the child product matching the product options.
     */
    protected open fun selectMatchingChildProduct(product: Product) {
        // optimized code path when there is just one child product
        if (product.childProducts.size == 1) {
            // An existing selection is kept untouched.
            if (product.selectedChild == null) {
                product.selectedChild = product.childProducts.firstOrNull()
            }
            return
        }

        // code path for when there is choice
        val pricelevelProductOption = product.getProductOption<PriceLevelProductOption?>()
        val parkingPlaceProductOption = product.getProductOption<ParkingPlaceProductOption?>()
        val passengerTypeProductOption = product.getProductOption<PassengerTypeProductOption?>()
        val personalizationProductOption = product.getProductOption<PersonalizationProductOption?>()
        val stopAreaProductOption = product.getProductOption<ClassLevelProductOption?>()
        val travellerProductOption = product.getProductOption<TravellerProductOption?>()

        var childProducts: List<ChildProduct> = product.childProducts
        // Here a filter is skipped when its option has no value yet, so an incomplete selection
        // narrows the list only as far as it can.
        if (pricelevelProductOption != null) {
            pricelevelProductOption.selectedPriceLevel?.value?.let { priceLevel ->
                childProducts = childProducts.filter { it.pricelevels.contains(priceLevel) }
            }
        }
        if (parkingPlaceProductOption != null) {
            parkingPlaceProductOption.parkingPlaceId?.let { parkingPlaceId ->
                childProducts = childProducts.filter { it.parkingPlaceId == parkingPlaceId }
            }
        }
        if (passengerTypeProductOption != null) {
            passengerTypeProductOption.passengerType?.let { passengerType ->
                childProducts = childProducts.filter { it.passengerType == passengerType }
            }
        }
        if (personalizationProductOption != null) {
            personalizationProductOption.personalization?.efaId?.let { efaId ->
                childProducts = childProducts.filter { it.efaId == efaId }
            }
        }
        if (stopAreaProductOption != null) {
            val classLevel = stopAreaProductOption.classLevel
            childProducts = childProducts.filter {
                it.classLevel == classLevel
            }
        }
        if (travellerProductOption != null) {
            if (travellerProductOption.maxTravellers > 1) {
                val selectedTravellerIds = (travellerProductOption.selectedTravellers ?: emptyList()).size
                childProducts = childProducts.filter {
                    it.travellerCount == selectedTravellerIds
                }
            }
        }

        val oldSelectedChild = product.selectedChild
        // Both an ambiguous result (more than one) and no match give null.
        val newSelectedChild = if (childProducts.size > 1) null else childProducts.firstOrNull()
        // A selection with the same efa id is kept as the existing object. A null selection is
        // always overwritten, possibly with null again.
        if (oldSelectedChild == null || oldSelectedChild.efaId != newSelectedChild?.efaId) {
            product.selectedChild = newSelectedChild
        }
    }

    protected open fun validateProductDataForm(
        productDataForm: ProductDataForm,
        usableProductOptions: List<ProductOption>,
    ): TicketingError? {
        val eAreProductOptions =
            usableProductOptions.filterIsInstance<AreaProductOption>()
        if (eAreProductOptions.isNotEmpty()
            && productDataForm.areaNumber.isEmpty()) {
            return TicketingError.productDataFormError(
                ErrorKind.EmptyAreaNumber.code, "AreaNumber is empty")
        }
        // Rejects zero and negative quotas.
        if (!(productDataForm.useQuota >= 1)) {
            return TicketingError.productDataFormError(
                ErrorKind.UseQuotaIsLessThanOne.code, "Use quota cannot be less than 1")
        }
        return null
    }

    protected open fun validateProductOption(
        prOption: ProductOption,
        productDataForm: ProductDataForm,
    ): Pair<Boolean, TicketingError?> {
        // The Boolean is true when the option is valid. Only date-time and price level options are
        // checked here; every other option passes.
        if (prOption is DateTimeProductOption) {
            val hasErr = productDataForm.validFrom == null
            val err =
                if (hasErr) TicketingError.productDataFormError(ErrorKind.EmptyValidFromDate.code, "ValidFrom date is empty")
                else null
            return Pair(!hasErr, err)
        }
        if (prOption is PriceLevelProductOption) {
            val hasErr = productDataForm.priceLevel.isEmpty()
            val err = if (hasErr) TicketingError.productDataFormError(ErrorKind.EmptyPriceLevel.code, "PriceLevel is empty")
            else null
            return Pair(!hasErr, err)
        }
        return Pair(true, null)
    }

    protected open fun updateProductOption(productOption: ProductOption, productDataForm: ProductDataForm): ProductOption? {
        // be aware that the condition is evaluated in order for identifying the correct type of
        // interface

        if (productOption is DateTimeProductOption) {
            when (productOption.type) {
                // A FIXED_NOW option keeps its own time and ignores the form's validFrom.
                DateTimeProductOption.Type.FIXED_NOW -> return productOption.copy()
                else -> {
                    val dateTimeValue = productDataForm.validFrom
                    return productOption.copy(
                        type = productOption.type,
                        isRequired = true,
                        actualDateTime = dateTimeValue,
                        fixedDateTime = dateTimeValue,
                        defaultDateTime = dateTimeValue,
                        selectedDateTime = dateTimeValue,
                    )
                }
            }
        } else if (productOption is PriceLevelProductOption) {
            val priceLevel = PriceLevel(productDataForm.priceLevel)
            return productOption.copy(
                isRequired = true,
                priceLevels = listOf(PriceLevel(productDataForm.priceLevel)),
                selectedPriceLevel = priceLevel,
                actualPriceLevel = priceLevel,
            )
        } else if (productOption is CountryProductOption) {
            return productOption.copy(
                isRequired = true,
                actualCountry = productDataForm.countries?.flatten()?.firstOrNull(),
                defaultCountry = productDataForm.countries?.flatten()?.firstOrNull(),
            )
        } else if (productOption is CountryRelationProductOption) {
            return productOption.copy(
                isRequired = true,
                actualCountry = productDataForm.countries?.flatten()?.firstOrNull(),
                defaultCountry = productDataForm.countries?.flatten()?.firstOrNull(),
            )
        } else if (productOption is StopProductOption) {
            val stopId = productDataForm.stopId
            return productOption.copy(
                isRequired = true,
                actualStop = productDataForm.stopId,
                defaultStop = stopId,
            )
        } else if (productOption is StopAreaProductOption) {
            val stopId = productDataForm.stopId
            return productOption.copy(
                isRequired = true,
                actualStop = productDataForm.stopId,
                defaultStop = stopId,
            )
        } else if (productOption is RouteProductOption) {
            val route = productDataForm.route
            return productOption.copy(
                isEnabled = true,
                actualRoute = productDataForm.route,
                defaultRoute = route,
            )
        } else if (productOption is DestinationProductOption) {
            return productOption.copy(
                isEnabled = true,
                actualStop = productDataForm.destination,
                defaultStop = productDataForm.destination,
            )
        } else if (productOption is AreaProductOption) {
            // Only the first area of the form is used, with its number as both fields of the Area.
            // No area gives empty strings.
            val relationKey = productDataForm.areas.firstOrNull()
            val areaNumber = relationKey?.areaNumber
            val areaInfo = Area(areaNumber ?: "", areaNumber ?: "")
            return productOption.copy(
                isRequired = true,
                actualArea = areaInfo,
                defaultArea = areaInfo,
                areas = listOf(areaInfo),
            )
        } else if (productOption is PersonalDataProductOption) {
            // Empty personal data leaves the option as it was.
            if (productDataForm.personalData.isNotEmpty()) {
                return productOption.copy(
                    isRequired = true,
                    actualValue = productDataForm.personalData,
                    defaultValue = productDataForm.personalData,
                )
            } else {
                return productOption.copy()
            }
        } else if (productOption is RouteIdProductOption) {
            val routeId = productDataForm.route?.routeId
            return productOption.copy(actualRouteId = routeId, defaultRouteId = routeId)
        } else if (productOption is CardProductOption) {
            return productOption.copy()
        } else if (productOption is CreditProductOption) {
            return productOption.copy()
        } else if (productOption is ZoneProductOption) {
            return productOption.copy()
        } else if (productOption is TicketProductOption) {
            return productOption.copy()
        } else if (productOption is RequiredTicketEntitlementProductOption) {
            return productOption.copy()
        } else if (productOption is TravellerProductOption) {
            return productOption.copy()
        } else if (productOption is TravellerPaymentProductOption) {
            // One traveller selects half-res payment with that traveller as the single payment
            // type. Several select co-op payment headed by the first one. None or null leave both
            // flags false.
            val travellers = productDataForm.travellers ?: listOf()
            val inCoopPayment = productDataForm.travellers?.firstOrNull()
            val paySingle = if (productDataForm.travellers?.size == 1) {
                productDataForm.travellers?.firstOrNull()
            } else null
            return productOption.copy(
                halfResAPIPayment = productDataForm.travellers?.size == 1,
                inCoopPayment = (productDataForm.travellers?.size ?: 0) > 1,
                travellers = travellers,
                selectedSinglePaymentType = paySingle,
                selectedInCoopPaymentType = inCoopPayment,
            )
        } else if (productOption is ValidityProductOption) {
            return productOption.copy()
        }
        // Null for any other option type, which the caller drops.
        return null
    }

    abstract suspend fun checkTicketCredits(
        product: Product,
        isFavoriteProduct: Boolean,
        efa: Efa,
        backend: ShopBackend,
        login: LoginParameters,
        cart: ShoppingCart
    ): TicketingError?

    abstract suspend fun checkProductPermission(
        product: Product,
        isFavoriteProduct: Boolean,
        backend: PersonalizationBackend?,
        efa: Efa,
        login: LoginParameters,
    ): TicketingError?

    protected open suspend fun applyMultiUnitCredits(
        product: Product,
        efa: Efa,
        backend: ShopBackend,
        login: LoginParameters?,
        cart: ShoppingCart
    ): TicketingError? {

        if (login == null) {
            return TicketingError(ErrorCode.NotLoggedIn.code, "")
        }

        val multiUnitQuotas: MutableMap<String, Int>
        // Tickets whose time validity is "MULTIUNITS" take their quotas from the quota ticket
        // info. All others derive them from purchased orders.
        val isV2MultiUnitTicket = product.activeChildProduct?.ticketDetail?.timeValidity == "MULTIUNITS"
        if (!isV2MultiUnitTicket) {
            val networkProvider = DefaultShopNetworkProvider(backend)
            // Requests page 1 with page size 1.
            val quotas = networkProvider.requestPurchasedTickets(
                validityStartDate = null,
                validityEndDate = null,
                commandId = null,
                efaId = null,
                currentPage = 1,
                pageSize = 1,
                accessToken = login.accessToken,
                isAutoCheckinEnabled = true)
            val purachased = quotas.orders
            var error = quotas.error
            multiUnitQuotas = mutableMapOf()

            val mainTicketDetail = product.mainTicketDetail
            val validityCondition = mainTicketDetail?.properties?.validityCondition
            val ticketIds = validityCondition?.ticketIds
            val type = validityCondition?.type

            if (purachased != null) {
                // all tickets of all orders except cancelled ones
                val allTickets = purachased.flatMap { order ->
                    order.tickets.filter { it.productId != "storno" }
                }

                for (ticket in allTickets) {
                    // Pool key: the ticket's own productId when no ticketIds are listed. When they
                    // are listed, every listed ticket is pooled under the first id, and unlisted
                    // tickets are skipped. Example: ticketIds ["A","B"] puts tickets of A and B
                    // under "A".
                    val validityAreaId =
                        if (ticketIds == null) {
                            ticket.productId!!
                        } else {
                            if (ticketIds.isEmpty()) {
                                ticket.productId!!
                            } else if (ticketIds.contains(ticket.productId!!)) {
                                ticketIds[0]
                            } else {
                                continue
                            }
                        }

                    // For PRICELEVEL_AND_RELATION the key becomes "productId;relationId", for
                    // example "A;R1". It then uses the ticket's productId even when ticketIds
                    // pooled it under another id. The first relation must be present.
                    val validityAreaName =
                        if (validityCondition == null || type != "PRICELEVEL_AND_RELATION") {
                            validityAreaId
                        } else {
                            "${ticket.productId};${ticket.relations!![0].relationId!!}"
                        }

                    // Remaining units are summed per key. Example: tickets 10/3 and 5/5
                    // (quota/used) under one key give 7 + 0 = 7. Quota and usedQuota must be
                    // non-null.
                    val quota =
                        if (multiUnitQuotas.containsKey(validityAreaName)) {
                            multiUnitQuotas[validityAreaName]!! + (ticket.quota!! - ticket.usedQuota!!)
                        } else {
                            ticket.quota!! - ticket.usedQuota!!
                        }

                    multiUnitQuotas[validityAreaName] = quota
                }
            }
            // The purchased-orders path returns here and never reaches
            // checkMultiUnitCreditsInternal.
            return applyPurchasedQuotas(product, cart, multiUnitQuotas, efa)
        } else {
            multiUnitQuotas = mutableMapOf()
            val networkProvider = DefaultShopNetworkProvider(backend)
            val quotaInfoResult = networkProvider.requestQuotaTicketInfo(
                login.accessToken
            )
            // A request error is returned before any quota is collected.
            quotaInfoResult.second?.also { error ->
                return error
            }
            quotaInfoResult.first?.forEach {
                val validityAreaName = it.productId
                val quota =
                    if (multiUnitQuotas.containsKey(validityAreaName)) {
                        multiUnitQuotas[validityAreaName]!! + it.quota
                    } else {
                        it.quota
                    }

                multiUnitQuotas[validityAreaName] = quota
            }
        }
        return checkMultiUnitCreditsInternal(product, cart, multiUnitQuotas, efa)
    }

    /**
     * Applies purchased quotas to the active child product. It may set the price to zero, set
     * remainingQuota and set quotaPurchaseInfo. It always returns null.
     */
    private fun applyPurchasedQuotas(
        product: Product,
        cart: ShoppingCart,
        multiUnitQuotas: MutableMap<String, Int>,
        efa: Efa
    ): TicketingError? {
        val validityCondition = product.mainTicketDetail?.properties?.validityCondition
        val requiredUnits = product.mainTicketDetail?.properties?.unitCount ?: 1
        // subtract the units of multi-unit tickets in the cart
        for (cartItem in cart.items) {
            var units = cartItem.product.unitCount
            // A unit count of 1 or less falls back to the multi-unit count of the main ticket
            // detail.
            if (units <= 1) {
                units = cartItem.product.mainTicketDetail?.properties?.multiUnitCount ?: 1
            }
            if (units > 1) {
                // Cart keys follow the same rule as purchased tickets. For PRICELEVEL_AND_RELATION
                // the key is "efaId;relationId" even when ticketIds matched.
                var key = cartItem.product.activeChildProduct!!.efaId
                if (validityCondition != null && !validityCondition.ticketIds.isNullOrEmpty()) {
                    if (!validityCondition.ticketIds.contains(cartItem.product.activeChildProduct!!.efaId)) {
                        continue
                    }
                    key = validityCondition.ticketIds[0]
                }
                if (validityCondition != null && validityCondition.type == "PRICELEVEL_AND_RELATION") {
                    key = "${cartItem.product.activeChildProduct!!.efaId};" +
                        cartItem.product.activeChildProduct!!.relationId!!
                }
                var previousQuota = 0
                if (multiUnitQuotas.containsKey(key)) {
                    previousQuota = multiUnitQuotas[key]!!
                }
                // For each multi-unit cart item, the requiredUnits of the product being checked
                // are subtracted from the pool. A missing or zero pool starts from the cart item's
                // units instead. Example: pool 7 and required 1 give 6; no pool, 10 cart units and
                // required 1 give 9.
                val remainingQuota = if (previousQuota == 0) {
                    units - requiredUnits
                } else {
                    multiUnitQuotas[key]!! - requiredUnits
                }
                multiUnitQuotas[key] = remainingQuota
            }
        }

        // With listed ticketIds, the product is free when the pool of the first id covers
        // requiredUnits. No purchase info is set in that case.
        if (validityCondition != null && !validityCondition.ticketIds.isNullOrEmpty()) {
            var quota = 0
            if (multiUnitQuotas.containsKey(validityCondition.ticketIds[0])) {
                quota = 0 + multiUnitQuotas[validityCondition.ticketIds[0]]!!
            }
            product.activeChildProduct!!.remainingQuota = quota
            if (quota >= requiredUnits) {
                product.activeChildProduct!!.price = Price(0.0)
                return null
            }
            return null
        }

        var key = product.activeChildProduct!!.efaId
        if (validityCondition != null && validityCondition.type == "PRICELEVEL_AND_RELATION") {
            key = "${product.activeChildProduct!!.efaId};${product.activeChildProduct!!.relationId!!}"
        }
        // -1 marks that no quota exists for this key. The price stays unchanged.
        if (!multiUnitQuotas.containsKey(key)) {
            product.activeChildProduct!!.remainingQuota = -1
            return null
        }
        val availableQuota = multiUnitQuotas[key]!!
        val priceRuleId = product.activeChildProduct?.ticketDetail?.priceRuleId ?: product.priceRuleId
        val productCode = product.activeChildProduct?.ticketDetail?.productCode ?: product.efaId
        val ticketDetail = product.activeChildProduct?.ticketDetail!!
        // At most one ticket is repurchased, only when the pool falls short.
        val numberOfTicketsToRepurchase = if (availableQuota >= requiredUnits) 0 else 1
        val price = Price(product.activeChildProduct?.ticketDetail!!.price)
        val quotaInfo = QuotaPurchaseInfo(
            priceRuleId = priceRuleId,
            productCode = productCode,
            ticketDetail = ticketDetail,
            originalQuota = requiredUnits,
            availableQuota = availableQuota,
            numberOfTicketsToRepurchase = numberOfTicketsToRepurchase,
            minimalPrice = price,
        )
        product.activeChildProduct!!.quotaPurchaseInfo = quotaInfo
        // When the pool falls short, the regular price and remainingQuota stay, and only the
        // purchase info is added.
        if (availableQuota < requiredUnits) {
            return null
        }
        product.activeChildProduct!!.remainingQuota = availableQuota
        product.activeChildProduct!!.price = Price(0.0)
        return null
    }

    private suspend fun checkMultiUnitCreditsInternal(
        product: Product,
        cart: ShoppingCart,
        multiUnitQuotas: Map<String, Int>,
        efa: Efa
    ): TicketingError? {
        val allCartMultiUnitItems: MutableMap<String, Int> = mutableMapOf()
        val activeChildProduct = product.activeChildProduct
        // The product's ticket references and additional references, reduced to sorted distinct
        // efa ids. Example: B, A, B give "A#B" once joined. Without ticket references, the product
        // code alone is used.
        val allProductIds = activeChildProduct?.ticketDetail?.properties?.ticketReferences
            ?.union(activeChildProduct?.ticketDetail?.properties?.additionalTicketReferences ?: emptyList())
            ?.map { it.efaId }
            ?.sorted()
            ?.distinct()
            ?: listOf(getProductCode(product))
        val allMultiUnitEfaIds = allProductIds.joinToString("#")
        // sum up the supplied quotas of the product's tickets under the joined ids
        for ((efaId, quota) in multiUnitQuotas) {
            if (allProductIds.contains(efaId)) {
                allCartMultiUnitItems[allMultiUnitEfaIds] =
                    if (allCartMultiUnitItems.containsKey(allMultiUnitEfaIds)) {
                        allCartMultiUnitItems[allMultiUnitEfaIds]!! + quota
                    } else {
                        quota
                    }
            }
        }
        // Cart items with more than one unit adjust their own joined key. An added item adds its
        // units. Any other item subtracts its ticket unit count, starting from its units when
        // nothing was recorded yet. Only items whose key equals the product's key affect the
        // result.
        for (cartTicket in cart.items) {
            var units = cartTicket.product.unitCount
            if (units <= 1) {
                units = cartTicket.product.mainTicketDetail?.properties?.multiUnitCount ?: 1
            }
            if (units > 1) {
                val childProduct = cartTicket.product.activeChildProduct
                val cartProductIds = childProduct?.ticketDetail?.properties?.ticketReferences
                    ?.union(
                        cartTicket.product.activeChildProduct?.ticketDetail?.properties?.additionalTicketReferences
                            ?: emptyList()
                    )
                    ?.map { it.efaId }
                    ?.sorted()
                    ?.distinct()
                val efaId = cartProductIds?.joinToString("#") ?: getProductCode(cartTicket.product)
                val previousTicketCnt = allCartMultiUnitItems[efaId] ?: 0
                val ticketCnt = if (cartTicket.isAdded) {
                    previousTicketCnt + units
                } else {
                    val ticketUnitCnt = cartTicket.product.activeChildProduct?.ticketDetail?.properties?.unitCount ?: 0
                    if (previousTicketCnt == 0) {
                        units - ticketUnitCnt
                    } else {
                        previousTicketCnt - ticketUnitCnt
                    }
                }
                allCartMultiUnitItems[efaId] = ticketCnt
            }
        }

        val quota = allCartMultiUnitItems[allMultiUnitEfaIds] ?: 0
        val originalQuota = product.activeChildProduct!!.ticketDetail!!.properties.unitCount ?: 0
        val tariffResult = fetchTariff(efa, product)
        val tariffError = tariffResult.second
        val ticketDetail = tariffResult.first
        // Tickets still to buy: the ceiling of (unitCount − quota) / unitsPerTicket, never below
        // 0. Example: 10, 3, 4 give ceil(1.75) = 2. A quota of 12 gives ceil(−0.5) = 0.
        val tmpMaxUnit = originalQuota.toDouble() - quota
        var unitsPerTicket = product.unitCount
        if (unitsPerTicket <= 1) {
            unitsPerTicket = product.mainTicketDetail?.properties?.multiUnitCount ?: 1
        }
        val maxUnit = maxOf(0, ceil(tmpMaxUnit / unitsPerTicket).toInt())

        val priceRuleId = ticketDetail?.priceRuleId ?: product.priceRuleId
        val productCode = ticketDetail?.productCode ?: getProductCode(product)
        val quotaInfo = QuotaPurchaseInfo(
            priceRuleId = priceRuleId,
            productCode = productCode,
            ticketDetail = ticketDetail!!,
            originalQuota = originalQuota,
            availableQuota = quota,
            numberOfTicketsToRepurchase = maxUnit,
            minimalPrice = Price(ticketDetail.price),
        )

        product.activeChildProduct!!.remainingQuota = quota
        // The price is zeroed in this path whatever the quota. The purchase info carries what has
        // to be bought.
        product.activeChildProduct!!.price = Price(0.0)
        product.activeChildProduct!!.quotaPurchaseInfo = quotaInfo

        return null
    }

    /**
     * Finds user entitlement.
     */
    protected open suspend fun checkPermission(
        product: Product,
        login: LoginParameters,
        backend: PersonalizationBackend?
    ): TicketingError? {

        // Products without an entitlement option need no permission.
        val userEntitlementOpt = product.getProductOption<RequiredTicketEntitlementProductOption?>()
        val dateOptional = product.getProductOption<DateTimeProductOption?>()

        if (userEntitlementOpt == null) {
            return null
        }

        val timeValue = dateOptional?.actualDateTime
        val searchDate =
            if (timeValue == null || timeValue < DateTime()) {
                DateTime()
            } else {
                timeValue
            }
        val hasActualData = userEntitlementOpt.actualData != null
        val userValidEntitlementDomain =
            DefaultPersonalizationNetworkProvider(backend!!)
                .requestTicketEntitlements(
                    accessToken = login.accessToken,
                    touch = true)

        service.debug("CheckPermission") {
            "Ticket entitlements: ${userValidEntitlementDomain.toString()}" }
        // Keeps the entitlements that list this product's efa id.
        val filterTravelClasses = userValidEntitlementDomain.filter {
            val pNames = it.products.map { it.efaId }
            val productId = product.efaId
            pNames.contains(productId)
        }

        // No entitlement chosen yet. No matching entitlement is not an error here.
        if (!hasActualData) {
            if (filterTravelClasses.isEmpty()) {
                return null
            }

            val timeTypeFilteredTE =
                filterTravelClasses.filter {
                    // Valid at the search date when validFrom is absent or not after it, and
                    // validUntil is present and after it. Example: from 1 to 10 matches 5 but not
                    // 10.
                    it.validFrom == null || it.validFrom!! <= searchDate
                }

            val priceTypeFilteredTE =
                timeTypeFilteredTE.filter {
                    it.validUntil != null && it.validUntil!! > searchDate
                }
            if (priceTypeFilteredTE.isEmpty()) {
                val code = ErrorCode.TicketEntitlementMissingAtSelectedDateTime.code
                return TicketingError(code, "")
            }

            val entitlementTypes = userEntitlementOpt.documentTypes
            val docTypeFilteredTE =
                if ((!entitlementTypes.isNullOrEmpty()
                        && entitlementTypes.first().type != DocumentType.Kind.Unknown)) {
                    priceTypeFilteredTE.filter { entitlement ->
                        entitlementTypes.any { it.id == entitlement.documentTypeId }
                    }
                } else { priceTypeFilteredTE }
            val statusFilteredTE = docTypeFilteredTE
                .filter { it.status == null || it.status == TicketEntitlement.Status.Approved }
            // The first approved or status-less entitlement is chosen. When none remains, the
            // option stays unset without an error.
            if (statusFilteredTE.isNotEmpty()) {
                userEntitlementOpt.actualData = statusFilteredTE.first()
            }
            return null
        }

        // an entitlement is already selected: it stays only while a valid one exists
        val timeTypeFilteredTE =
            filterTravelClasses.filter {
                it.validFrom == null || it.validFrom!! <= searchDate
            }

        val priceTypeFilteredTE =
            timeTypeFilteredTE.filter {
                it.validUntil != null && it.validUntil!! > searchDate
            }
        // Document types are not rechecked for a chosen entitlement. Losing validity at the date
        // clears the choice.
        if (priceTypeFilteredTE.isEmpty()) {
            userEntitlementOpt.actualData = null
            val code = ErrorCode.TicketEntitlementMissingAtSelectedDateTime.code
            return TicketingError(code, "")
        }
        val statusFilteredTE = priceTypeFilteredTE
            .filter { it.status == null || it.status == TicketEntitlement.Status.Approved }
        if (statusFilteredTE.isEmpty()) {
            userEntitlementOpt.actualData = null
            val code = ErrorCode.MissingTicketEntitlement.code
            return TicketingError(code, "")
        }
        return null
    }

    /**
     * The product's tariff must be set. The detail is requested for the current time.
     */
    protected open suspend fun fetchTariff(
        efa: Efa,
        product: Product,
    ): Pair<TicketDetail?, TicketingError?> {
        val ticketingProvider = DefaultTicketingEfaNetworkProvider(efa)
        return ticketingProvider.requestTicketDetails(
            product.tariff!!,
            getProductCode(product),
            DateTime(),
        )
    }

    /**
     * Subclasses may override this. It is used for tariff requests and as the quota key fallback.
     */
    protected open fun getProductCode(product: Product): String {
        return product.efaId
    }

    private object ChildProductNotFoundLog : () -> Any? {
        override fun invoke() = "couldn't find a childproduct"
    }

    private object ChildProductFoundLog : () -> Any? {
        override fun invoke() = "childproduct found"
    }

    private object PriceLevelFilterLog : () -> Any? {
        override fun invoke() = "pricelevelProductOption -> filter by pricelevel..."
    }

    private object ParkingPlaceFilterLog : () -> Any? {
        override fun invoke() = "parkingPlaceProductOption -> filter by parking place..."
    }

    private object PassengerTypeFilterLog : () -> Any? {
        override fun invoke() = "passengerTypeProductOption -> filter by passenger type..."
    }

}
