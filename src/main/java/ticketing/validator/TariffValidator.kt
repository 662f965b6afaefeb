package ticketing.validator

import app.device.DateTime
import app.logging.Logger
import app.logging.LoggerFactory
import http.PersonalizationBackend
import http.ShopBackend
import kotlinx.serialization.json.JsonObject
import model.Efa
import personalization.TicketEntitlement
import shop.provider.DefaultPersonalizationNetworkProvider
import shop.provider.DefaultShopNetworkProvider
import shop.provider.DefaultTicketingEfaNetworkProvider
import ticketing.AuthorizationPermissionProductionOption
import ticketing.ChildProduct
import ticketing.DateTimeProductOption
import ticketing.ParkingPlaceProductOption
import ticketing.PassengerTypeProductOption
import ticketing.Price
import ticketing.PriceLevel
import ticketing.PriceLevelProductionOption
import ticketing.Product
import ticketing.ProductDescription
import ticketing.ProductOption
import ticketing.QuotaPurchaseInfo
import ticketing.RelationIdTariffAreaProductOption
import ticketing.blueprint.DocumentType
import ticketing.blueprint.ParentProductBlueprint
import ticketing.data.LoginParameters
import ticketing.data.ProductDataForm
import ticketing.data.TicketDetail
import ticketing.error.ErrorCode
import ticketing.error.ErrorKind
import ticketing.error.TicketingError
import ticketing.error.productDataFormError
import ticketing.shop.CreditMyTicket
import ticketing.shop.ShoppingCart
import ticketing.toRule
import kotlin.math.ceil

/**
 * Every tariff specific implementation of how to handle
 * a product of that tariff is placed in a class
 * which inherits this class.
 *
 * The ticket manager asks the validator whose [tariffPrefix] is the product's tariff to build the
 * options of a blueprint, to find the product that a product data form or a credit ticket names,
 * to set up the active child product of a configured product ([setUpActiveChildProduct], which by
 * default checks the ticket credits) and to validate it ([validateProduct], which by default
 * checks the user's permission).
 */
abstract class TariffValidator {

    /**
     * The name of the tariff handled by this validator,
     * compared case-insensitively with a product's tariff.
     */
    abstract val tariffPrefix: String

    @JvmName("tariffPrefixOf")
    fun getTariffPrefix(): String = tariffPrefix

    /**
     * Lazy, so the abstract tariffPrefix is read only on first use, after the subclass has set it.
     * Read during base construction it would still be null. The prefix-based name is used only
     * when the class has no simple name, as with an anonymous subclass.
     */
    private val serviceHolder = lazy {
        LoggerFactory.getLogger(this::class.simpleName ?: tariffPrefix + "TariffValidator") }
    protected val service: Logger
        get() = serviceHolder.value
    protected val logger: Logger
        get() = service
    protected val tsInstance: Logger
        get() = service

    /** The product's options, in the form the validators call. */
    protected fun productOptions(product: Product) = product.options

    /**
     * Creates the product options of the tariff.
     */
    abstract fun createProductOptions(
        blueprintObject: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        useOptionDefaults: Boolean,
    ): List<ProductOption>

    /**
     * Creates the default product options of the tariff; none unless overridden.
     */
    open fun createDefaultProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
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
        if (creditTicket.url.isEmpty()) {
            val err = TicketingError.productDataFormError(
                ErrorKind.NotValidEfaId.code, "Efa id is not valid")
            return Pair(null, err)
        }

        var origProduct: Product? = null
        // Prefers a product of this tariff whose efa id is the ticket's credited efa id. Only if
        // none exists does any product with the ticket's own efa id match, whatever its tariff.
        for (p in originalProductList) {
            if (p.efaId == creditTicket.ticketClass
                && p.tariff.equals(tariffPrefix, ignoreCase = true)) {
                origProduct = p
                break
            }
        }
        if (origProduct == null) {
            for (p in originalProductList) {
                if (p.efaId == creditTicket.url) {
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
        productDescriptions: Map<String, ProductDescription>,
        efa: Efa?,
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
        val err = validateProductDataForm(productDataForm, originProductOptions)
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

        // The form's efa id names the child; an entry of the descriptions keyed by it overrides
        // the child's name and description.
        val description = productDescriptions[productId]
        val childProduct = ChildProduct(
            efaId = productId,
            description = description?.description ?: origProduct.description,
            name = description?.shortDescription ?: origProduct.name,
            priceLevels = listOf(productDataForm.priceLevel),
            price = Price(productDataForm.price),
            areaNumber = productDataForm.areaNumber,
            numberOfPassenger = productDataForm.passengerCount,
            useQuota = productDataForm.useQuota,
        )

        // The copy keeps only the filled options. Custom optional options are dropped, and the
        // freshly built child product is the active one.
        return Pair(
            origProduct.copy(
                configurableOptions = updatedProductOptions,
                customOptionalOptions = emptyList(),
                activeChildProduct = childProduct
            ),
            null)
    }

    /**
     * Returns the only child product matching the product options,
     * or the error to show when none or several match.
     */
    open fun findActiveChildProduct(product: Product): Pair<ChildProduct?, TicketingError?> {
        // A single child product is returned without checking any option against it.
        if (product.childProducts.size == 1) {
            return Pair(product.childProducts.first(), null)
        }

        val pricelevelProductOption = product.findOption<PriceLevelProductionOption>()
        val parkingPlaceProductOption = product.findOption<ParkingPlaceProductOption>()
        val passengerTypeProductOption = product.findOption<PassengerTypeProductOption>()

        var childProducts: MutableList<ChildProduct> = mutableListOf()
        childProducts.addAll(product.childProducts)
        if (pricelevelProductOption != null) {
            service.debug("getActiveChildProductFromPriceLevel", PriceLevelFilterLog)
            // Filters run in sequence, each on the result of the previous one. A null selected
            // price level still filters, keeping only children whose levels contain null.
            childProducts = childProducts.filter {
                it.priceLevels.contains(pricelevelProductOption.actualDataValue?.value)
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
                it.parkingPlace == parkingPlaceProductOption.actualData
            }.toMutableList()
        }
        if (passengerTypeProductOption != null) {
            service.debug("getActiveChildProductFromPriceLevel", PassengerTypeFilterLog)
            childProducts = childProducts.filter {
                it.passengerType == passengerTypeProductOption.actualDataString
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
    open fun selectMatchingChildProduct(product: Product) {
        // optimized code path when there is just one child product
        if (product.childProducts.size == 1) {
            // An existing selection is kept untouched.
            if (product.selectedChild == null) {
                product.selectedChild = product.childProducts.firstOrNull()
            }
            return
        }

        // code path for when there is choice
        val pricelevelProductOption = product.findOption<PriceLevelProductionOption>()
        val parkingPlaceProductOption = product.findOption<ParkingPlaceProductOption>()
        val passengerTypeProductOption = product.findOption<PassengerTypeProductOption>()

        var childProducts: List<ChildProduct> = product.childProducts
        // Here a filter is skipped when its option has no value yet, so an incomplete selection
        // narrows the list only as far as it can.
        if (pricelevelProductOption != null) {
            pricelevelProductOption.actualDataValue?.value?.let { priceLevel ->
                childProducts = childProducts.filter { it.priceLevels.contains(priceLevel) }
            }
        }
        if (parkingPlaceProductOption != null) {
            parkingPlaceProductOption.actualData?.let { parkingPlaceId ->
                childProducts = childProducts.filter { it.parkingPlace == parkingPlaceId }
            }
        }
        if (passengerTypeProductOption != null) {
            passengerTypeProductOption.actualDataString?.let { passengerType ->
                childProducts = childProducts.filter { it.passengerType == passengerType }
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

    open fun validateProductDataForm(
        productDataForm: ProductDataForm,
        usableProductOptions: List<ProductOption>,
    ): TicketingError? {
        val eAreProductOptions =
            usableProductOptions.filterIsInstance<RelationIdTariffAreaProductOption>()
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
        // The Boolean is true when the option is valid. Only price level options are checked
        // here (the form's valid-from date always has a value); every other option passes.
        if (prOption is PriceLevelProductionOption) {
            val hasErr = productDataForm.priceLevel.isEmpty()
            val err = if (hasErr) TicketingError.productDataFormError(ErrorKind.EmptyPriceLevel.code, "PriceLevel is empty")
            else null
            return Pair(!hasErr, err)
        }
        return Pair(true, null)
    }

    protected open fun updateProductOption(productOption: ProductOption, productDataForm: ProductDataForm): ProductOption? {
        if (productOption is DateTimeProductOption) {
            when (productOption.type) {
                // A FIXED_NOW option keeps its own time and ignores the form's validFrom.
                DateTimeProductOption.DateTimeOptionType.FIXED_NOW -> return productOption.copy()
                else -> {
                    val dateTimeValue = productDataForm.validFrom
                    return productOption.copy(
                        initialData = dateTimeValue,
                        actualData = dateTimeValue,
                    )
                }
            }
        } else if (productOption is PriceLevelProductionOption) {
            val priceLevel = PriceLevel(productDataForm.priceLevel)
            return productOption.copy(
                availablePriceLevels = listOf(PriceLevel(productDataForm.priceLevel)),
                initialData = priceLevel,
                actualData = priceLevel,
            )
        }
        // Any other option is taken over as it is.
        return productOption.toRule()
    }

    /**
     * Sets up the active child product of a configured product and checks its ticket credits.
     */
    open suspend fun setUpActiveChildProduct(
        product: Product,
        updateActiveChild: Boolean,
        efa: Efa?,
        shopBackend: ShopBackend,
        loginParameters: LoginParameters,
        shoppingCart: ShoppingCart,
    ): TicketingError? {
        return checkTicketCredits(product, updateActiveChild, efa, shopBackend, loginParameters, shoppingCart)
    }

    /**
     * Finds the active child product and, for tickets of several credits, the credits the user
     * still holds.
     */
    open suspend fun checkTicketCredits(
        product: Product,
        updateActiveChild: Boolean,
        efa: Efa?,
        shopBackend: ShopBackend,
        loginParameters: LoginParameters,
        shoppingCart: ShoppingCart,
    ): TicketingError? {
        if (updateActiveChild || product.activeChildProduct == null) {
            val (child, error) = findActiveChildProduct(product)
            if (error != null) {
                return error
            }
            product.activeChildProduct = child ?: return TicketingError(ErrorCode.NotValidCombination.code, "")
        }
        if (efa != null && product.totalCredit > 1) {
            return checkAndAdjustAvailableCredit(product, efa, shopBackend, loginParameters, shoppingCart)
        }
        return null
    }

    /**
     * Validates a configured product; by default the user's permission for it.
     */
    open suspend fun validateProduct(
        product: Product,
        updateActiveChild: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efa: Efa?,
        loginParameters: LoginParameters?,
    ): TicketingError? {
        return validateTicketCredit(product, updateActiveChild, personalizationBackend, efa, loginParameters)
    }

    /**
     * Checks the permission of a logged-in user for the product.
     */
    open suspend fun validateTicketCredit(
        product: Product,
        updateActiveChild: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efa: Efa?,
        loginParameters: LoginParameters?,
    ): TicketingError? {
        return loginParameters?.let { checkPermission(product, it, personalizationBackend) }
    }

    /**
     * Takes the credits of the user's quota tickets and of the cart into account: when they cover
     * the product's units, the product costs nothing, and the purchase info tells how many
     * charges of the charging ticket are still to be bought.
     */
    protected suspend fun checkRemainingCredits(
        product: Product, efa: Efa, backend: ShopBackend, login: LoginParameters?, cart: ShoppingCart
    ): TicketingError? = checkAndAdjustAvailableCredit(product, efa, backend, login, cart)

    protected open suspend fun checkAndAdjustAvailableCredit(
        product: Product,
        efa: Efa,
        backend: ShopBackend,
        login: LoginParameters?,
        cart: ShoppingCart
    ): TicketingError? {

        if (login == null) {
            return TicketingError(ErrorCode.NotLoggedIn.code, "")
        }

        val multiUnitQuotas: MutableMap<String, Int> = mutableMapOf()
        val networkProvider = DefaultShopNetworkProvider(backend)
        val quotaInfoResult = networkProvider.requestQuotaTicketInfo(
            login.accessToken
        )
        // A request error is returned before any quota is collected.
        quotaInfoResult.second?.also { error ->
            return error
        }
        quotaInfoResult.first?.forEach {
            val validityAreaName = it.basicTicketId
            val quota =
                if (multiUnitQuotas.containsKey(validityAreaName)) {
                    multiUnitQuotas[validityAreaName]!! + it.quotaCredit
                } else {
                    it.quotaCredit
                }

            multiUnitQuotas[validityAreaName] = quota
        }

        // Cart items of more than one credit adjust the pool of their efa id. An undeletable item
        // (added by the shop) adds its units; any other item uses them up, starting from its own
        // credits when nothing was recorded yet.
        for (cartTicket in cart.items) {
            if (cartTicket.product.totalCredit > 1) {
                val efaId = cartTicket.product.efaId
                val previousTicketCnt = multiUnitQuotas[efaId] ?: 0
                val units = cartTicket.product.activeChildProduct?.ticketDetail?.properties?.numberOfUnits ?: 0
                multiUnitQuotas[efaId] = if (cartTicket.isArtificial) {
                    previousTicketCnt + units
                } else if (previousTicketCnt == 0) {
                    cartTicket.product.totalCredit - units
                } else {
                    previousTicketCnt - units
                }
            }
        }

        val properties = product.activeChildProduct?.ticketDetail?.properties
        // The product's tariff products pool their quotas; without them, the product's own code.
        val allProductIds = ((properties?.tariffProductDefault ?: emptyList()) + (properties?.tariffProductOption ?: emptyList()))
            .mapNotNull { it.productId }
            .ifEmpty { listOf(getProductCode(product)) }
        val quota = allProductIds.distinct().sumOf { multiUnitQuotas[it] ?: 0 }
        val originalQuota = properties?.numberOfUnits ?: 0
        val tariffResult = fetchTariff(efa, product)
        val ticketDetail = tariffResult.first ?: return tariffResult.second
        // Charges still to buy: the ceiling of (units − quota) / credits per charge, never below
        // 0. Example: 10, 3, 4 give ceil(1.75) = 2. A quota of 12 gives ceil(−0.5) = 0.
        val tmpMaxUnit = originalQuota.toDouble() - quota
        val maxUnit = maxOf(0, ceil(tmpMaxUnit / product.totalCredit).toInt())

        val quotaInfo = QuotaPurchaseInfo(
            chargingTicketName = ticketDetail.name ?: product.name,
            chargingTicketId = ticketDetail.id ?: getProductCode(product),
            chargingTicketDetails = ticketDetail,
            requiredQuota = originalQuota,
            remainingQuota = quota,
            requiredNumberOfCharges = maxUnit,
            pricePerCharge = Price(ticketDetail.priceBrutto),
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
        val userEntitlementOpt = product.findOption<AuthorizationPermissionProductionOption>()
        val dateOptional = product.findOption<DateTimeProductOption>()

        if (userEntitlementOpt == null || backend == null) {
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
            DefaultPersonalizationNetworkProvider(backend)
                .requestTicketEntitlements(login.accessToken, true)

        service.debug("CheckPermission") {
            "Ticket entitlements: ${userValidEntitlementDomain.toString()}" }
        // Keeps the entitlements that list this product's efa id.
        val filterTravelClasses = userValidEntitlementDomain.filter {
            val pNames = it.tickets.map { it.key }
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
                    // eligibleUntil is present and after it. Example: from 1 to 10 matches 5 but
                    // not 10.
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
                        && entitlementTypes.first().type != DocumentType.UserType.Unknown)) {
                    priceTypeFilteredTE.filter { entitlement ->
                        entitlementTypes.any { it.type.name == entitlement.documentText }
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

    /** The first option of this kind among the product's options and its selected child's. */
    protected inline fun <reified T : ProductOption> Product.findOption(): T? =
        (getAllOptions() + selectedChild?.customRequiredOptions.orEmpty() + selectedChild?.customOptionalOptions.orEmpty())
            .filterIsInstance<T>().firstOrNull()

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
