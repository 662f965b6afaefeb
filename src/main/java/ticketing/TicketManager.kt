/*
 * Coordinates one user's ticketing. Signed-in calls read the login from storage each time, build
 * their shop or personalization provider on demand, and wrap the outcome as a LibResult holding
 * either a value with its serializer or a TicketingError. Product validation runs the option
 * checks, then the tariff validator's choice of child product, then the overridable hook that
 * refreshes ticket details from the EFA, then the validator's own checks. Cart changes test ticket
 * dependencies against validity periods, keep bonus items under one groupId, call the adjust hooks
 * and end with cart.save(). A purchase clears the cart only once an order is confirmed, including
 * an order found again after a lost reply.
 */
package ticketing

import app.device.DateTime
import app.payment3.ActivationTicket
import app.payment3.CancelSubscriptionResponse
import app.payment3.CiBoTicketDetails
import app.payment3.OrderResponse
import app.payment3.SubscriptionInfoResponse
import app.payment3.ValidateGuestOrderResponse
import app.security.SecurityManager
import app.security.SecurityStatus
import app.storage.DefaultLoginParametersStorage
import app.ticket.CacheStore
import app.ticket.storage.TicketStorage
import app.ticketing.api.CreateGuestOrderResult
import app.ticketing.api.EntitlementUploadData
import app.ticketing.api.Payer
import app.ticketing.api.PaymentMethod
import app.ticketing.api.ValidateGuestOrderResult
import app.ticketing.extensions.mapAllOrders
import app.ticketing.extensions.mapZoneTransfer
import app.product.OrderGenerator
import app.payment3.toExternal
import bg.TicketManagerConfig
import http.EfaBackend
import http.PersonalizationBackend
import http.ShopBackend
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.serializer
import model.Efa
import personalization.PersonalizationTicket
import personalization.TicketEntitlement
import app.ticketing.api.FederatedActivationAuthority
import pg.toFederateRequest
import shop.provider.DefaultTicketingEfaNetworkProvider
import shop.provider.PersonalizationNetworkProvider
import shop.provider.ProductListProvider
import shop.provider.DefaultShopNetworkProvider
import ticketing.blueprint.ProductListGenerator
import ticketing.data.DefaultProductDataForm
import ticketing.data.GisObjects
import ticketing.data.LoginParameters
import ticketing.data.ProductDataForm
import ticketing.data.TicketDetail
import ticketing.error.ErrorCode
import ticketing.error.TicketingError
import ticketing.error.fromThrowable
import ticketing.http.GisModule
import ticketing.http.IdentityModule
import ticketing.shop.BestPriceResult
import ticketing.shop.CreateCiBoOrderPayload
import ticketing.shop.CreateOrderResultPayload
import ticketing.shop.CreditMyTicket
import ticketing.shop.CustomerInfo
import ticketing.shop.DeleteDependencies
import app.homezone.HomeZone
import ticketing.shop.ExternalMyTicket
import ticketing.shop.MyTicket
import ticketing.shop.OrderResult
import ticketing.shop.PayMethod
import ticketing.shop.PurchasedMyTicket
import ticketing.shop.ShoppingCart
import ticketing.shop.ShoppingCartItem
import ticketing.shop.Voucher
import ticketing.validator.TariffValidator
import og.GisWFSRequest

/**
 * The ticketing of one customer: product lists, product validation through the customer's tariff
 * validators, the shopping cart, and the shop and personalization calls of the signed-in user.
 * Subclasses add a customer's own rules through the open hooks.
 *
 * Each nested log type implements Function0<Any>, so its text is built only when invoked, which
 * lets a logger skip the string work for entries it does not emit. Objects hold fixed text and are
 * shared; classes keep references to the values they report.
 */
open class TicketManager(
    shopBackend: ShopBackend?,
    efaBackend: EfaBackend?,
    private val personalizationBackend: PersonalizationBackend?,
    protected val config: TicketManagerConfig = TicketManagerConfig(),
    private val validators: List<TariffValidator> = emptyList(),
    protected val securityManager: SecurityManager = SecurityManager.create(),
    private val cart: ShoppingCart = ShoppingCart.load(),
) {
    /**
     * Calls that go through shopProvider fail with noBackend when this is null, and
     * validateProduct then skips the credit-aware child setup.
     */
    protected val backend: ShopBackend? = shopBackend

    /**
     * May be null; efaOrNull turns a missing backend into null before the lazy dataSource and its
     * non-null assertion are reached.
     */
    private val efaBackend: EfaBackend? = efaBackend

    /**
     * The EFA server of the ticketing requests, with the time zone the factory set on the backend.
     */
    protected val dataSource: Efa by lazy { efaBackend!!.toConfig() }

    /**
     * URL of the static product list for direct purchase; set by ProductListFactory.
     */
    private var directProductListUrl: String = ""

    /**
     * URL of the static product list offered from trip results; set by ProductListFactory.
     */
    private var fromTripProductListUrl: String = ""

    /**
     * Persists the token together with its absolute expiry; getSession loads it anew on each call
     * instead of caching it.
     */
    private val loginStorage = DefaultLoginParametersStorage()

    /**
     * Rebuilt on each access so that it carries the current session; a login or logout affects the
     * next product list call without any reset.
     */
    private val productListProvider: ProductListProvider
        get() = ProductListProvider(getSession(), ProductListGenerator(validators), personalizationProvider)

    /**
     * A new provider on each access, or null without a shop backend, which the shop methods turn
     * into the noBackend error.
     */
    private val shopProvider: DefaultShopNetworkProvider?
        get() = backend?.let { DefaultShopNetworkProvider(it) }

    /**
     * Same pattern for personalization: a fresh provider per access, or null when no
     * personalization backend is set.
     */
    private val personalizationProvider: PersonalizationNetworkProvider?
        get() = personalizationBackend?.let { PersonalizationNetworkProvider.create(it) }

    /**
     * Sets the URL that getProductList, getExternalProductList and originalProducts load the
     * direct list from.
     */
    fun setLocale(url: String) {
        directProductListUrl = url
    }

    /**
     * Sets the URL that getTripResultsProductList and originalProducts(true) load the trip-result
     * list from.
     */
    fun setAuthToken(url: String) {
        fromTripProductListUrl = url
    }

    companion object {
        /**
         * The language lives outside any instance, so the change applies to localize for every
         * TicketManager.
         */
        fun setLanguage(languageCode: String) {
            logger.log(SelectedLanguageLog(languageCode))
            language = languageCode
        }

        /**
         * The text in the selected language, else in the default language, else the first one.
         */
        fun localize(texts: Map<String, String>): String =
            texts[language] ?: texts[defaultLanguage] ?: texts.values.firstOrNull() ?: ""

        /**
         * The text of a localised blueprint field; empty when the field is absent.
         */
        fun resolveValue(texts: Map<String, String>?): String = texts?.let { localize(it) }.orEmpty()

        /**
         * Same as resolveValue. For example, {"en": "Day ticket"} with language "fr" and default
         * "de" has no "fr" or "de" entry and falls to the first value, "Day ticket"; a null map
         * gives "".
         */
        fun descriptionFor(texts: Map<String, String>?): String = resolveValue(texts)

        /**
         * The passenger types of a child blueprint as one display text.
         */
        fun displayName(passengerTypes: List<String>?): String = passengerTypes.orEmpty().joinToString(", ")

        /**
         * The value travels with the serializer needed to encode it; this helper and failure never
         * pass both a value and an error.
         */
        private fun <T> success(value: T, serializer: KSerializer<T>): LibResult<T> = libResult(value, null, serializer)

        /**
         * No value and no serializer, only the error.
         */
        private fun <T> failure(error: TicketingError): LibResult<T> = libResult(null, error, null)

        /**
         * An error in the pair wins over any value; without an error, first must be non-null.
         */
        private fun <T> result(pair: Pair<T?, TicketingError?>, serializer: KSerializer<T>): LibResult<T> =
            pair.second?.let { failure(it) } ?: success(pair.first!!, serializer)

        /**
         * A TicketingException keeps its own error; any other throwable is converted by
         * fromThrowable.
         */
        private fun <T> result(result: Result<T>, serializer: KSerializer<T>): LibResult<T> =
            result.fold({ success(it, serializer) }, { failure((it as? ticketing.error.TicketingException)?.error ?: TicketingError.fromThrowable(it)) })

        /**
         * Getters, so each use builds a fresh error object instead of sharing one instance.
         */
        private val notLoggedIn get() = TicketingError.fromErrorCode(ErrorCode.NotLoggedIn)
        private val noBackend get() = TicketingError.fromErrorCode(ErrorCode.BackendNotConfigured)
    }

    // region session

    /**
     * Stores the token of the signed-in user; validFor is the validity in milliseconds from now.
     */
    fun login(accessToken: String, validFor: Long) {
        // Stores an absolute expiry. For example, validFor 3_600_000 at time T is saved as T +
        // 3_600_000, which getSession compares with the current time.
        loginStorage.save(LoginParameters(accessToken, System.currentTimeMillis() + validFor))
    }

    fun logout() {
        // The token goes first, then the cached shop and personalization entries by key prefix and
        // the stored tickets; the cart is left as it is.
        loginStorage.clear()
        CacheStore.removeByPrefix("Shop/")
        CacheStore.removeByPrefix("Personalization/")
        TicketStorage.clearAll()
    }

    /**
     * The login while its token is valid, else null.
     */
    protected fun getSession(): LoginParameters? =
        loginStorage.load()?.takeIf { it.expiresIn > System.currentTimeMillis() }

    /**
     * Null once the token has expired, which makes the signed-in calls return notLoggedIn before
     * any request.
     */
    fun getAccessToken(): String? = getSession()?.accessToken

    /**
     * The security manager's device id, sent with orders and barcode requests.
     */
    fun getAccountId(): String? = securityManager.deviceId

    /**
     * Asked anew on each call, so lockError sees the current status.
     */
    fun getSessionInfo(): SecurityStatus = securityManager.checkStatus()

    /**
     * Locked status blocks adding to the cart, both purchase kinds and ticket activation, reported
     * as an incorrect device date and time.
     */
    private fun lockError(): TicketingError? =
        if (getSessionInfo().isLocked) TicketingError.fromErrorCode(ErrorCode.IncorrectDeviceDateTime) else null

    fun clearTracking() {
        // Drops all cached responses and stored tickets, but the login and the cart stay.
        logger.log(ClearingCacheLog)
        CacheStore.clear()
        TicketStorage.clearAll()
    }

    // endregion

    // region product lists

    suspend fun getProductList(refresh: Boolean): LibResult<List<Product>> =
        result(productListProvider.getProductList(directProductListUrl, refresh), ListSerializer(Product.serializer()))

    /**
     * Uses the trip-result URL; refresh is passed on to the provider unchanged.
     */
    suspend fun getTripResultsProductList(refresh: Boolean): LibResult<List<Product>> =
        result(productListProvider.getTripResultsProductList(fromTripProductListUrl, refresh), ListSerializer(Product.serializer()))

    /**
     * Uses the direct list URL, like getProductList.
     */
    suspend fun getExternalProductList(refresh: Boolean): LibResult<List<Product>> =
        result(productListProvider.getExternalProductList(directProductListUrl, refresh), ListSerializer(Product.serializer()))

    /**
     * The direct product list, else the trip-result list, as the search base for data forms and
     * credits; loaded through the cache.
     */
    private suspend fun originalProducts(tripResults: Boolean = false): List<Product> {
        // Read with refresh false, so repeated searches over the list do not force a reload.
        val list = if (tripResults) productListProvider.getTripResultsProductList(fromTripProductListUrl, false)
        else productListProvider.getProductList(directProductListUrl, false)
        // The provider's error is dropped here. With no loaded list the stored one is used, asked
        // with the negated flag, and with neither the result is empty.
        return (list.first ?: TicketStorage.getProductList(!tripResults)).orEmpty()
    }

    // endregion

    // region product validation

    /**
     * The validator of the tariff; a validator with an empty prefix takes the tariffs no other one
     * names.
     */
    private fun validatorFor(tariff: String?): TariffValidator? =
        validators.firstOrNull { it.tariffPrefix.isNotEmpty() && it.tariffPrefix.equals(tariff, ignoreCase = true) }
            ?: validators.firstOrNull { it.tariffPrefix.isEmpty() }

    suspend fun validateProduct(product: Product, doRemote: Boolean, withPaymentForm: Boolean): LibResult<Product> {
        // Only for the log: the unedited list entry with the same efaId, so that it can be
        // compared with the product as the user changed it.
        originalProducts().firstOrNull { it.efaId == product.efaId }?.let { logger.log(OriginalProductLog(it)) }
        logger.log(ProductBeforeValidationLog(product))

        // The option checks come first, so an invalid option stops validation before any validator
        // is asked.
        val validation = product.validate()
        logger.log(ProductDuringValidationLog(validation))
        if (!validation.isValid) {
            // An invalid result without an error still fails, as ProductNotPurchasable.
            return failure(validation.error ?: TicketingError.fromErrorCode(ErrorCode.ProductNotPurchasable))
        }

        // Null when no validator names the tariff and none has an empty prefix; then only the
        // option checks and the hook run.
        val validator = validatorFor(product.tariff)
        val session = getSession()
        if (validator != null) {
            // Signed in, the validator also checks the credits the user holds; otherwise only the
            // child product that the options select is set.
            val error = if (backend != null && session != null) {
                validator.setUpActiveChildProduct(product, withPaymentForm, efaOrNull(), backend, session, cart)
            } else {
                // The child is set even when an error comes with it, and that error then ends
                // validation.
                val (child, childError) = validator.findActiveChildProduct(product)
                if (child != null) product.activeChildProduct = child
                childError
            }
            error?.let { return failure(it) }
        }
        // Runs after the child product is set, so refreshTicketDetails can update
        // activeChildProduct; doRemote decides whether the hook calls the EFA at all.
        validateProductOption(product, doRemote)?.let { return failure(it) }
        // The validator's own checks come last and see the ticket detail that the hook may have
        // set.
        validator?.validateProduct(product, doRemote, personalizationBackend, efaOrNull(), session)?.let { return failure(it) }

        logger.log(ProductAfterValidationLog(product))
        // Returns the same product instance, changed by the steps above.
        return success(product, Product.serializer())
    }

    /**
     * Guards the lazy dataSource, whose non-null assertion on the backend would throw without one.
     */
    protected fun efaOrNull(): Efa? = if (efaBackend == null) null else dataSource

    /**
     * Hook for the customer's own checks; by default the ticket details are refreshed when
     * validated remotely.
     */
    protected open suspend fun validateProductOption(product: Product, forValidation: Boolean): TicketingError? {
        // Without remote validation nothing is requested and the hook passes.
        if (!forValidation) return null
        // refresh false leaves the product number option as the user set it.
        return refreshTicketDetails(product, false)
    }

    /**
     * Requests the ticket details of the product's current options from the EFA and sets them as
     * its main ticket detail; null when that worked.
     */
    protected open suspend fun refreshTicketDetails(product: Product, refresh: Boolean): TicketingError? {
        val options = product.options
        // Only the first option of each type is used; a missing one becomes an empty or null
        // request field.
        val dateOption = options.filterIsInstance<DateTimeProductOption>().firstOrNull()
        val validUntilOption = options.filterIsInstance<ValidUntilProductOption>().firstOrNull()
        val priceLevel = options.filterIsInstance<PriceLevelProductionOption>().firstOrNull()
        val origin = options.filterIsInstance<OriginZoneIdProductOption>().firstOrNull()
        val target = options.filterIsInstance<TargetZoneIdProductOption>().firstOrNull()
        val number = options.filterIsInstance<ProductNumberOption>().firstOrNull()

        logger.log(RequestTicketdetailsLog)
        val now = DateTime()
        // A product without a date option asks for now.
        val dateTime = dateOption?.resolveDateTime() ?: now
        // A selected child wins over the active one; with neither, the product's own efaId and no
        // area number are sent.
        val child = product.selectedChild ?: product.activeChildProduct
        // Returns noBackend without an EFA. Past times are raised to now, so a chosen 08:00 asked
        // at 09:15 requests 09:15. Zone values are sent as the part after the last ';', e.g.
        // "a;b;1234" sends "1234". The origin uses the text of actualDataValue and the target uses
        // actualString.
        val response = DefaultTicketingEfaNetworkProvider(efaOrNull() ?: return noBackend).requestTicketDetails(
            product.tariff.orEmpty(), child?.efaId ?: product.efaId, if (dateTime < now) now else dateTime,
            child?.areaNumber, priceLevel?.actualDataValue?.value.orEmpty(),
            origin?.actualDataValue?.toString()?.split(";")?.lastOrNull().orEmpty(),
            target?.actualString?.split(";")?.lastOrNull().orEmpty(), number?.actualData.orEmpty(), ""
        )
        val detail = response.first
        // A failed reply without an error object is reported as TicketDetailsNotAvailable, and the
        // product is left unchanged.
        if (detail == null) {
            logger.log(TicketdetailsErrorLog)
            return response.second ?: TicketingError.fromErrorCode(ErrorCode.TicketDetailsNotAvailable)
        }
        logger.log(TicketdetailsResponseLog)
        // Every later use of the product reads the price and validity from this detail.
        product.mainTicketDetail = detail
        product.activeChildProduct?.let {
            logger.log(ActiveChildProductLog)
            // copy builds a new child with the gross price of the detail and that detail, and it
            // replaces the active child.
            product.activeChildProduct = it.copy(price = Price(detail.priceBrutto), ticketDetail = detail)
        }
        // Only with refresh does the product number option take the product id returned by the
        // EFA.
        if (refresh) number?.actualData = detail.properties.productId
        // The date is moved only when the user chose one; an unset date stays unset.
        if (dateOption?.actualDateTime != null) {
            logger.log(UpdateDatetimeFromTicketdetailsLog)
            applyTicketDate(dateOption, detail)
        }
        // The end of validity is taken over whenever the option exists and the EFA gives an end.
        validUntilOption?.let { applyValidUntil(it, detail) }
        // Null means success; the details now sit on the product.
        return null
    }

    /**
     * Moves the chosen date to the ticket's validity start when the EFA gives one.
     */
    protected fun applyTicketDate(option: DateTimeProductOption, detail: TicketDetail) {
        // Kept as chosen when the detail has no start.
        detail.validFrom?.let { option.actualData = it }
    }

    protected fun applyValidUntil(option: ValidUntilProductOption, detail: TicketDetail) {
        // Kept as it is when the detail has no end.
        detail.validTo?.let { option.actualData = it }
    }

    suspend fun validateProductDataForm(form: ProductDataForm): LibResult<Product> {
        val products = originalProducts()
        logger.log(ProductSearchCountLog(products))
        logger.log(ProductSearchStartLog(form.efaId))
        // The first validator that finds a match in the direct list, called with the flag false,
        // both recognises and resolves the form.
        val validator = validators.firstOrNull { it.findMatchingProduct(form, products, false) != null }
            ?: return failure(TicketingError.fromErrorCode(ErrorCode.NotMatchingProduct))
        // Keyed by efaId; with duplicate efaIds the last product in the list wins.
        val descriptions = products.associate { it.efaId to ProductDescription(it.description, it.shortDescription, it.rawDescriptionMap, it.rawShortDescriptionMap) }
        val resolved = validator.resolveProduct(form, products, descriptions, efaOrNull())
        return result(resolved, Product.serializer())
    }

    suspend fun isDirectlyPurchasable(form: ProductDataForm): Boolean {
        val products = originalProducts()
        // Direct list with the flag false; the trip-result check below uses the other list and
        // true.
        return validators.any { it.findMatchingProduct(form, products, false) != null }
    }

    suspend fun isFromTripResultPurchasable(form: ProductDataForm): Boolean {
        val products = originalProducts(true)
        // Loads the trip-result list, with the stored list as fallback.
        return validators.any { it.findMatchingProduct(form, products, true) != null }
    }

    suspend fun getProductFromCredit(credit: CreditMyTicket): LibResult<Product> {
        val products = originalProducts()
        logger.log(ProductSearchIdLog(credit.ticketId))
        // Chosen by the credit's tariff, with the empty-prefix validator as fallback.
        val validator = validatorFor(credit.tariff)
            ?: return failure(TicketingError.fromErrorCode(ErrorCode.NotValidTariff))
        return result(validator.findCreditedProduct(credit, products), Product.serializer())
    }

    // endregion

    // region shopping cart

    fun getCart(): ShoppingCart = cart

    /**
     * Wraps the current cart as a success without changing or saving it.
     */
    fun getDefaultResult(): LibResult<ShoppingCart> = success(cart, ShoppingCart.serializer())

    /**
     * Adds the product to the cart. Its ticket dependencies must be in the cart for its start
     * date; its bonus tickets are added with it under the same group.
     */
    suspend fun addProductToHomezone(product: Product, groupId: String?): LibResult<ShoppingCart> {
        logger.log(AddToShoppingCartLog)
        // A locked session stops here before the cart is touched.
        lockError()?.let { return failure(it) }

        val dependencies = product.ticketDependencies.orEmpty()
        if (dependencies.isNotEmpty()) {
            logger.log(TicketDependenciesLog)
            // One dependency is enough: it must have a matching cart item whose validity covers
            // this product's start.
            val found = dependencies.any { dependency ->
                val id = kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = dependency.efaId }
                logger.log(DependencyCheckLog(id, product))
                // Only items with the dependency's efaId and the same tariff as the product count.
                val inCart = cart.items.filter { it.product.efaId == dependency.efaId && it.product.tariff == product.tariff }
                inCart.any { item ->
                    logger.log(EfaidMatchLog)
                    logger.log(EfaIdMatchValidityLog(dependency.efaId, item))
                    // For example, a product valid from 10:00 matches an item valid 08:00 to
                    // 18:00, but not one valid from 11:00.
                    inTimeframe(product, item).also { logger.log(if (it) InTimeframeLog else NotInTimeframeLog) }
                }.also { if (!it) logger.log(MissingTicketDependencyLog(dependency.efaId, product)) }
            }
            // No dependency satisfied: the cart is unchanged and NotValidCombination is returned.
            if (!found) {
                logger.log(NoDependencyLog)
                return failure(TicketingError.fromErrorCode(ErrorCode.NotValidCombination))
            }
            logger.log(TicketDependencyFoundLog)
        }

        // Without a groupId the efaId serves as the group, which the bonus items then share.
        val group = groupId ?: product.efaId
        // The id is the current time in milliseconds as a double; bonus items take the ids that
        // follow.
        val item = ShoppingCartItem(id = System.currentTimeMillis().toDouble(), groupId = group, quantity = 1, product = product)
        // The hook sees the new item before it is in the cart.
        adjustCartItems(item)
        cart.addItem(item)

        val bonusTickets = product.bonusTickets.orEmpty()
        if (bonusTickets.isNotEmpty()) {
            logger.log(BonusTicketLog)
            // Bonus products are looked up in the direct list; one that is not there is skipped
            // without error.
            val products = originalProducts()
            bonusTickets.forEachIndexed { index, bonus ->
                val bonusProduct = products.firstOrNull { it.efaId == bonus.efaId } ?: return@forEachIndexed
                logger.log(BonusTicketFoundLog)
                // The bonus ticket comes with the product: it holds the product's validity and its
                // own (single) child product.
                val bonusItem = bonusProduct.copy(
                    activeChildProduct = bonusProduct.activeChildProduct ?: bonusProduct.childProducts.firstOrNull(),
                    mainTicketDetail = product.mainTicketDetail,
                )
                // For example, item id 1000.0 with two bonus tickets gives 1001.0 and 1002.0.
                // isArtificial makes removeWithGroup delete them along with the item.
                cart.addItem(ShoppingCartItem(id = item.id + index + 1, groupId = group, quantity = 1, product = bonusItem, isArtificial = true))
            }
        }

        // When the hook returns an error, the method returns before cart.save().
        adjustShoppingCartItems()?.let { return failure(it) }
        // Persisted only after the hook agreed to the change.
        cart.save()
        logger.log(ShoppingCartLog())
        return success(cart, ShoppingCart.serializer())
    }

    /**
     * True when the product's validity starts within the cart item's validity.
     */
    private fun inTimeframe(product: Product, item: ShoppingCartItem): Boolean {
        // Any missing date makes the result false, so an item without a ticket detail never covers
        // a dependency.
        val from = product.mainTicketDetail?.validFrom ?: return false
        val detail = item.product.mainTicketDetail ?: return false
        val start = detail.validFrom ?: return false
        val end = detail.validTo ?: return false
        logger.log(TimeRangeLog(start, end))
        // Both ends count: a start equal to validTo is still inside.
        return from >= start && from <= end
    }

    /**
     * Hook called for each item added to the cart; subclasses drop items it excludes.
     */
    protected open suspend fun adjustCartItems(item: ShoppingCartItem) {
    }

    /**
     * Hook called after the cart changed; subclasses add items the cart needs. Null when done.
     */
    protected open suspend fun adjustShoppingCartItems(): TicketingError? = null

    /**
     * Removes the item, the items of its group and the items that depend on it.
     */
    suspend fun processOrderItem(item: ShoppingCartItem) {
        // Dependents are the other items that list this item's efaId as a dependency and have the
        // same tariff.
        val dependents = cart.items.filter { other ->
            other.id != item.id && other.product.ticketDependencies.orEmpty().any { it.efaId == item.product.efaId } &&
                other.product.tariff == item.product.tariff
        }
        if (dependents.isNotEmpty()) {
            logger.log(TicketRemovalLog)
            item.product.mainTicketDetail?.let { logger.log(RemovedItemValidFromLog(item)) }
            // Only dependents whose start lies in this item's validity are removed; the others
            // stay in the cart.
            val removable = dependents.filter { inTimeframe(it.product, item) }
            if (removable.isNotEmpty()) logger.log(DependencyInCartLog)
            logger.log(RemovalDependenciesLog(removable.map { it.product.name }))
            // Each removed dependent takes its own artificial group members with it.
            removable.forEach { removeWithGroup(it) }
        }
        // The item itself goes after its dependents, together with its artificial group members.
        removeWithGroup(item)
        // Its result is not checked; the cart is saved either way.
        adjustShoppingCartItems()
        cart.save()
    }

    private fun removeWithGroup(item: ShoppingCartItem) {
        // Only artificial items follow the group, so a regular item with the same groupId stays.
        // filter collects the matches into a new list before any removal.
        cart.items.filter { it.id == item.id || (item.groupId != null && it.groupId == item.groupId && it.isArtificial) }
            .forEach { cart.removeItem(it) }
    }

    open suspend fun processOrderItems(list: List<ShoppingCartItem>) {
        // Each call adjusts and saves the cart, so the cart is saved once per item.
        list.forEach { processOrderItem(it) }
    }

    fun clearCache() {
        // Empties the items and the voucher and persists that; purchaseShoppingCart calls it after
        // a confirmed order.
        cart.clear()
        cart.setVoucher(null)
        cart.save()
    }

    fun resetCache() {
        // Drops only the voucher; the items stay.
        cart.setVoucher(null)
        cart.save()
    }

    suspend fun checkVoucher(voucherCode: String): LibResult<Voucher> {
        // The login is checked before the backend, so without both the login error is reported.
        val token = getAccessToken() ?: return failure(notLoggedIn)
        val shop = shopProvider ?: return failure(noBackend)
        return result(shop.checkVoucherStatus(voucherCode, token), Voucher.serializer())
    }

    suspend fun applyVoucher(voucherCode: String): LibResult<ShoppingCart> {
        val voucher = checkVoucher(voucherCode)
        // An invalid voucher leaves the cart's current voucher in place.
        voucher.getError()?.let { return failure(it) }
        // Saved at once, so the voucher survives a restart like the items do.
        cart.setVoucher(voucher.getValue())
        cart.save()
        return success(cart, ShoppingCart.serializer())
    }

    // endregion

    // region shop

    private suspend fun <T> withShop(
        serializer: KSerializer<T>,
        block: suspend (DefaultShopNetworkProvider, String) -> Pair<T?, TicketingError?>,
    ): LibResult<T> {
        // Shared guard for shop calls: notLoggedIn before noBackend, then the block's pair goes
        // through result.
        val token = getAccessToken() ?: return failure(notLoggedIn)
        val shop = shopProvider ?: return failure(noBackend)
        return result(block(shop, token), serializer)
    }

    suspend fun purchaseShoppingCart(payPalRequestId: String?): LibResult<OrderResponse> {
        lockError()?.let { return failure(it) }
        val token = getAccessToken() ?: return failure(notLoggedIn)
        val shop = shopProvider ?: return failure(noBackend)
        // One order per cart item, each built by the generator for its tariff; the item quantity
        // is not passed.
        val orders = cart.items.map { OrderGenerator.createGenerator(it.product.tariff.orEmpty()).generateOrder(it.product) }
        // One second before the request, so a booking stamped in the same second still matches in
        // the lookup below.
        val started = DateTime().minusSeconds(1)
        val response = shop.createOrders(orders, cart.voucher, payPalRequestId, getAccountId(), token)
        var order = response.first
        // Only the timeout and no-connection codes under the common error tag mark the reply as
        // lost; a rejection by the shop keeps lost false.
        val lost = response.second?.takeIf { it.tag == "net.belteria.common" }?.code in listOf(app.error.ErrorCode.RequestTimeOut.code, app.error.ErrorCode.NoInternetConnection.code)
        if (order == null && lost) {
            // The reply was lost: the order may have gone through all the same
            logger.log(TimeoutErrorLog)
            // Looks up bookings since the request started. A booking counts only if one of its
            // tickets has the ticketId of an order just sent.
            order = shop.requestPurchasedTickets(started, null, null, null, 7, 15, token, true).tickets
                ?.filter { it.bookingDate >= started && it.tickets.any { t -> orders.any { o -> o.ticketId == t.ticketId } } }
                ?.takeIf { it.isNotEmpty() }?.let { OrderResponse(it, null, null, null) }?.also { logger.log(PurchaseFoundInOrderListLog) }
        }
        // A failed request and a lost reply with nothing found both end here; the cart is kept, so
        // the purchase can be retried.
        if (order == null) {
            logger.log(PurchaseErrorLog)
            return failure(response.second ?: TicketingError.fromErrorCode(ErrorCode.InternalError))
        }
        logger.log(OrderResultLog(order))
        // The cart and the voucher are emptied only after an order is confirmed.
        clearCache()
        return success(order, OrderResponse.serializer())
    }

    suspend fun purchaseGuestOrder(product: Product, paymentMethod: PaymentMethod, payMethod: PayMethod, voucherCode: String?): LibResult<CreateGuestOrderResult> {
        lockError()?.let { return failure(it) }
        // Guest orders need the user signed out; a valid token is an error.
        if (getAccessToken() != null) return failure(TicketingError.fromErrorCode(ErrorCode.NotLoggedOutForGuestOrder))
        val shop = shopProvider ?: return failure(noBackend)
        // A code equal to the cart voucher reuses that voucher. Any other code is sent as a
        // voucher of Unknown type with zero amounts, and no code sends no voucher.
        val voucher = voucherCode?.let { cart.voucher?.takeIf { v -> v.voucherNumber == it } ?: Voucher(0.0, 0.0, false, 0.0, 0.0, DateTime(), DateTime(), 0, type = Voucher.VoucherType.Unknown, voucherNumber = it, redeemedBy = null) }
        val order = OrderGenerator.createGenerator(product.tariff.orEmpty()).generateOrder(product)
        val response = shop.createGuestOrder(order, voucher, paymentMethod, payMethod)
        val result = response.first
        if (result == null) {
            logger.log(PurchaseErrorSecondLog)
            return failure(response.second ?: TicketingError.fromErrorCode(ErrorCode.InternalError))
        }
        logger.log(GuestOrderResultLog(result))
        // Orders in the reply are kept locally as past orders, which transferTickets later
        // returns.
        result.orders.orEmpty().forEach { TicketStorage.addPastOrder(it) }
        return success(CreateGuestOrderResult(result.redirectUrl.orEmpty(), result.logMessage), CreateGuestOrderResult.serializer())
    }

    suspend fun validateGuestOrder(orderId: String, product: Product): LibResult<ValidateGuestOrderResult> {
        val shop = shopProvider ?: return failure(noBackend)
        val response = shop.validateGuestOrder(orderId)
        val result = response.first
        if (result == null) {
            logger.log(GuestValidationErrorLog)
            return failure(response.second ?: TicketingError.fromErrorCode(ErrorCode.InternalError))
        }
        logger.log(GuestOrderValidationLog(result))
        // A reply without payer details is treated as invalid.
        val payer = result.payerDetails ?: return failure(TicketingError.fromErrorCode(ErrorCode.InvalidResponse))
        // The payer details fill both the ticket owner and the payer of the result.
        return success(ValidateGuestOrderResult(orderId, payer.toExternal(), payer.toExternal()), serializer<ValidateGuestOrderResult>())
    }

    suspend fun confirmGuestOrder(orderId: String, ticketOwner: Payer, payer: Payer?): LibResult<CreateGuestOrderResult> {
        val shop = shopProvider ?: return failure(noBackend)
        val response = shop.confirmGuestOrder(orderId, ticketOwner, payer)
        // A failed confirmation without an error object is reported as InternalError.
        val result = response.first ?: return failure(response.second ?: TicketingError.fromErrorCode(ErrorCode.InternalError))
        logger.log(GuestOrderResultLog(result))
        return success(CreateGuestOrderResult(result.redirectUrl.orEmpty(), result.logMessage), CreateGuestOrderResult.serializer())
    }

    suspend fun sendCreateOrderResultPayload(payload: CreateOrderResultPayload): LibResult<List<OrderResult>> =
        withShop(ListSerializer(serializer<OrderResult>())) { shop, token -> shop.requestCreateOrderResult(payload, token) }

    /**
     * Applies the cart's voucher to the CiBo order; a CiBo voucher for a passenger kind the order
     * does not carry is left out.
     */
    suspend fun sendCreateCiBoOrderPayload(payload: CreateCiBoOrderPayload): LibResult<app.payment3.CiBoOrderResponse> {
        val voucher = cart.voucher
        // For example, an adult voucher with numAdults 0 or null is dropped and with 2 adults it
        // is sent. The child and bicycle vouchers follow the same rule, and any other voucher type
        // is never sent.
        val applied = when (voucher?.type) {
            null -> null
            Voucher.VoucherType.CiBoAdultVoucher -> if ((payload.numAdults ?: 0) == 0) null.also { logger.log(IgnoredAdultVoucherLog(voucher, payload)) } else voucher
            Voucher.VoucherType.CiBoChildVoucher -> if ((payload.numChildren ?: 0) == 0) null.also { logger.log(IgnoredChildVoucherLog(payload)) } else voucher
            Voucher.VoucherType.CiBoBicycleVoucher -> if ((payload.numBikes ?: 0) == 0) null.also { logger.log(IgnoredBicycleVoucherLog(payload)) } else voucher
            else -> null.also { logger.log(InvalidVoucherTypeLog(voucher)) }
        }
        // Sends a copy of the payload holding only the applied voucher's number, or null.
        return withShop(app.payment3.CiBoOrderResponse.serializer()) { shop, token ->
            shop.requestCreateCiBoOrder(payload.copy(voucher = applied?.voucherNumber), token)
        }
    }

    suspend fun getPurchasedTicketsV2(timeFilterMask: Int, ticketFilterMask: Int, index: Int?, maxNumber: Int?, from: DateTime?, to: DateTime?, forceReload: Boolean): LibResult<List<MyTicket>> {
        val token = getAccessToken() ?: return failure(notLoggedIn)
        val shop = shopProvider ?: return failure(noBackend)
        val response = shop.requestPurchasedTickets(from, to, index, maxNumber, timeFilterMask, ticketFilterMask, token, forceReload)
        // An error in the reply wins even when tickets came with it.
        response.error?.let { return failure(it) }
        // Missing tickets become an empty list before mapping.
        return success(response.tickets.orEmpty().mapAllOrders(), ListSerializer(MyTicket.serializer()))
    }

    suspend fun getTicketBarcode(ticketId: Long): LibResult<String> =
        withShop(String.serializer()) { shop, token -> shop.requestQRCode(ticketId, getAccountId().orEmpty(), token) }

    /**
     * Activates the ticket from now on at the shop.
     */
    suspend fun activateTicket(ticket: PurchasedMyTicket): LibResult<List<MyTicket>> {
        lockError()?.let { return failure(it) }
        // offlineActivation only adds a log line here; activation goes through the shop either
        // way.
        if (!config.offlineActivation) logger.log(OfflineActivationDisabledLog)
        // The activation starts now, at the device time.
        val activation = ActivationTicket(ticket.orderTicketDetailId.toLong(), ticket.id.toLong(), DateTime())
        val response = withShop(ListSerializer(serializer<OrderResult>())) { shop, token -> shop.activateTickets(token, listOf(activation)) }
        response.getError()?.let { return failure(it) }
        // The returned orders are also stored locally as active orders.
        response.getValue().orEmpty().forEach { TicketStorage.addActiveOrder(it) }
        return success(response.getValue().orEmpty().mapAllOrders(), ListSerializer(MyTicket.serializer()))
    }

    suspend fun checkDeleteDependencies(): LibResult<DeleteDependencies> =
        withShop(DeleteDependencies.serializer()) { shop, token -> shop.requestCheckDeleteDependecies(token) }

    suspend fun transferTickets(): LibResult<List<MyTicket>> =
        success(TicketStorage.getPastOrders().orEmpty().mapAllOrders(), ListSerializer(MyTicket.serializer()))

    suspend fun getCustomerInfo(): LibResult<CustomerInfo> =
        withShop(CustomerInfo.serializer()) { shop, token -> shop.requestCustomerInfos(token) }

    suspend fun fetchTicketReference(orderId: Long): LibResult<String> =
        withShop(String.serializer()) { shop, token -> shop.requestPdfInvoice(orderId, token) }

    suspend fun getCiBoTicketDetails(orderId: String): LibResult<CiBoTicketDetails> =
        withShop(CiBoTicketDetails.serializer()) { shop, token -> shop.requestCiBoTicketDetails(orderId, token) }

    suspend fun getBestPriceTickets(orderId: String): LibResult<BestPriceResult> =
        withShop(BestPriceResult.serializer()) { shop, token -> shop.requestBestPrice(orderId, token) }

    suspend fun getHomezoneList(): LibResult<List<HomeZone>> =
        withShop(ListSerializer(HomeZone.serializer())) { shop, token -> shop.getHomezoneList(token) }

    suspend fun getMyHomezones(): LibResult<List<HomeZone>> =
        withShop(ListSerializer(HomeZone.serializer())) { shop, token -> shop.getMyHomezones(token) }

    suspend fun addHomezone(homezoneId: String): LibResult<Unit> =
        withShop(Unit.serializer()) { shop, token -> shop.addHomezone(homezoneId, token).let { Pair(Unit, it) } }

    suspend fun disableHomezone(homezoneId: String): LibResult<Unit> =
        withShop(Unit.serializer()) { shop, token -> shop.disableHomezone(homezoneId, token).let { Pair(Unit, it) } }

    suspend fun getSubscriptionInfo(ticketClass: String): LibResult<SubscriptionInfoResponse> {
        logger.log(TicketClassLog(ticketClass))
        return withShop(SubscriptionInfoResponse.serializer()) { shop, token ->
            shop.requestSubscriptionInfo(ticketClass, token).also { logger.log(SubscriptionInfoLog(it.first)) }
        }
    }

    suspend fun getSubscriptionContractEnd(ticketClass: String): LibResult<DateTime> {
        logger.log(TicketClassSecondLog(ticketClass))
        // The date is encoded with the ISO 8601 serializer.
        return withShop(app.device.Iso8601DateTimeSerializer) { shop, token ->
            shop.requestSubscriptionContractEnd(ticketClass, token).also { logger.log(SubscriptionContractEndLog(it.first)) }
        }
    }

    suspend fun sendCancelSubscriptionRequest(ticketId: String): LibResult<CancelSubscriptionResponse> {
        logger.log(TicketIdLog(ticketId))
        // Cancels through the shop under the user's token.
        return withShop(CancelSubscriptionResponse.serializer()) { shop, token -> shop.cancelSubscription(ticketId, token) }
    }

    // endregion

    // region personalization

    private suspend fun <T> withPersonalization(
        serializer: KSerializer<T>,
        block: suspend (PersonalizationNetworkProvider, String) -> Pair<T?, TicketingError?>,
    ): LibResult<T> {
        // Same order as withShop: the login is checked before the personalization backend.
        val token = getAccessToken() ?: return failure(notLoggedIn)
        val provider = personalizationProvider ?: return failure(noBackend)
        return result(block(provider, token), serializer)
    }

    /**
     * The products of the product list that the user marked as favourites.
     */
    suspend fun getFavouriteProducts(): LibResult<List<Product>> {
        val favourites = withPersonalization(ListSerializer(PersonalizationTicket.serializer())) { p, token -> p.getFavouriteProducts(token) }
        favourites.getError()?.let { return failure(it) }
        // Favourites without a key are skipped.
        val keys = favourites.getValue().orEmpty().mapNotNull { it.key }.toSet()
        // Matched by efaId against the direct list. The favourite flag is set on the list's own
        // product objects, and favourites missing from the list are not returned.
        return success(originalProducts().filter { it.efaId in keys }.onEach { it.isFavourite = true }, ListSerializer(Product.serializer()))
    }

    suspend fun addFavouriteProduct(product: Product, userId: Long): LibResult<PersonalizationTicket> =
        withPersonalization(PersonalizationTicket.serializer()) { p, token -> p.addFavouriteProduct(product, userId, token) }

    suspend fun deleteFavouriteProduct(product: Product): LibResult<String> =
        withPersonalization(String.serializer()) { p, token ->
            val favourites = p.getFavouriteProducts(token)
            val favourite = favourites.first?.firstOrNull { it.key == product.efaId }
                ?: return@withPersonalization Pair(null, favourites.second ?: TicketingError.fromErrorCode(ErrorCode.NotMatchingProduct))
            // Removal uses the favourite's own id, not the product's efaId.
            p.removeFavouriteProduct(favourite.id.toString(), token)
        }

    suspend fun getExternalProducts(): LibResult<List<ExternalMyTicket>> {
        val saved = withPersonalization(ListSerializer(PersonalizationTicket.serializer())) { p, token -> p.requestSavedExternalProducts(token) }
        saved.getError()?.let { return failure(it) }
        // Each saved entry is mapped to an external ticket.
        return success(saved.getValue().orEmpty().map { it.mapZoneTransfer() }, ListSerializer(ExternalMyTicket.serializer()))
    }

    suspend fun saveExternalProduct(product: Product, userId: Long): LibResult<PersonalizationTicket> =
        withPersonalization(PersonalizationTicket.serializer()) { p, token -> p.saveExternalProduct(product, userId, token) }

    suspend fun deleteExternalProduct(externalMyTicketId: String): LibResult<String> =
        withPersonalization(String.serializer()) { p, token -> p.deleteExternalProduct(externalMyTicketId, token) }

    suspend fun requestTicketEntitlement(withDocument: Boolean, usage: Int?, ticketId: String?, forceRefresh: Boolean): LibResult<List<TicketEntitlement>> =
        withPersonalization(ListSerializer(TicketEntitlement.serializer())) { p, token ->
            p.requestTicketEntitlements(token, withDocument, usage, ticketId, forceRefresh)
        }

    suspend fun uploadTicketEntitlement(data: EntitlementUploadData): LibResult<List<Long>> =
        withPersonalization(ListSerializer(Long.serializer())) { p, token -> p.uploadPermitImage(data, token) }

    suspend fun getFederatedActivationAuthorities(baseUrl: String): LibResult<List<FederatedActivationAuthority>> {
        val token = getAccessToken() ?: return failure(notLoggedIn)
        // Each authority is converted with the base URL; a thrown error becomes a failure through
        // the Result overload of result.
        return result(IdentityModule.requestFederatedActivationAuthorities(baseUrl, token).map { list -> list.map { it.toFederateRequest(baseUrl) } }, ListSerializer(FederatedActivationAuthority.serializer()))
    }

    /**
     * The tariff regions of a relation as map areas from the GIS service.
     */
    suspend fun getTariffRegionGisObjects(relationId: String, net: String): LibResult<GisObjects> {
        // First the tariff regions come from the EFA; without an EFA backend noBackend is
        // returned.
        val regions = DefaultTicketingEfaNetworkProvider(efaOrNull() ?: return failure(noBackend)).requestTariffRegions(relationId, net)
        val list = regions.first ?: return failure(regions.second ?: TicketingError.fromErrorCode(ErrorCode.InvalidResponse))
        // The GIS URL also comes from the EFA backend; without one noBackend is returned.
        val url = efaBackend?.tariffRegionGISUrl ?: return failure(noBackend)
        // The region list becomes a WFS request payload.
        val response = GisModule.requestGisMapObjects(GisWFSRequest(list).payload, url)
        // A failed GIS request becomes a failure; a reply is converted to GisObjects.
        return result(response.map { it.toGisObjects() }, GisObjects.serializer())
    }

    // endregion

    // region log messages

    /**
     * The saved cart in short, e.g. "2x EZ, 1x TK".
     */
    private fun shoppingCartSummary(): String =
        cart.items.joinToString { "${it.quantity}x ${it.product.efaId}" }

    private inner class ShoppingCartLog : Function0<Any> {
        /**
         * Inner, so the cart is read when the logger invokes the entry, not when the entry is
         * created.
         */
        override fun invoke() = "shoppingCart: ${shoppingCartSummary()}"
    }

    private class SelectedLanguageLog(val selectedLanguage: String) : Function0<Any> {
        /**
         * Logs the code as given; it is not checked against the known languages.
         */
        override fun invoke() = "selectedLanguage called: $selectedLanguage"
    }

    private class OrderResultLog(val result: OrderResponse) : Function0<Any> {
        /**
         * The whole response is printed through its toString.
         */
        override fun invoke() = "Order Result: $result"
    }

    private class OriginalProductLog(val original: Product) : Function0<Any> {
        /**
         * The trailing blank lines set the long product dump apart from the next entry.
         */
        override fun invoke() = "Original product: $original\n\n"
    }

    private class ProductBeforeValidationLog(val product: Product) : Function0<Any> {
        /**
         * Same layout as the original product entry, so the two dumps can be compared.
         */
        override fun invoke() = "Product Before Validation: $product\n\n"
    }

    private class ProductDuringValidationLog(val productValidationResult: ProductOptionValidationResult) : Function0<Any> {
        /**
         * Prints the whole validation result, not only isValid.
         */
        override fun invoke() = "Product During Validation isPurchasable: $productValidationResult"
    }

    private object TimeoutErrorLog : Function0<Any> {
        /**
         * Logged only when a lost reply leads to the lookup in the order list.
         */
        override fun invoke() = "TimeOut or Connection error during purchase. Try to check if the purchase went through in the ticketshop"
    }

    private object PurchaseFoundInOrderListLog : Function0<Any> {
        /**
         * Logged only when that lookup found a matching booking.
         */
        override fun invoke() = "Purchase went through. We found it in the order list"
    }

    private object OfflineActivationStartLog : Function0<Any> {
        override fun invoke() = "Offline Activation: Starting..."
    }

    private object OfflineActivationDisabledLog : Function0<Any> {
        /**
         * Logged by activateTicket when config.offlineActivation is false.
         */
        override fun invoke() = "Offline Activation: Disabled"
    }

    private object RequestTicketdetailsLog : Function0<Any> {
        /**
         * Logged before each ticket detail request to the EFA.
         */
        override fun invoke() = "Requesting Ticketdetails..."
    }

    private object TicketDetailEmptyLog : Function0<Any> {
        override fun invoke() = "TicketDetail is empty - isPurchasable: false"
    }

    private object TicketdetailsResponseLog : Function0<Any> {
        /**
         * Logged before the main ticket detail is set.
         */
        override fun invoke() = "Ticketdetails has a response. Setting mainticketdetail..."
    }

    private class OfflineValidityTimeLog(val validFrom: DateTime, val validUntil: DateTime) : Function0<Any> {
        /**
         * Prints both ends of the computed validity.
         */
        override fun invoke() = "Offline Activation: Calculated ValidityTime: $validFrom  -  $validUntil"
    }

    private object TicketdetailsErrorLog : Function0<Any> {
        /**
         * Logged when the EFA reply has no ticket detail.
         */
        override fun invoke() = "Ticketdetails error!"
    }

    private object UpdateDatetimeFromTicketdetailsLog : Function0<Any> {
        /**
         * Logged only when a chosen date is about to be moved.
         */
        override fun invoke() = "Try to update datetime from ticketdetails..."
    }

    private object UpdateDatetimeDuringValidationLog : Function0<Any> {
        override fun invoke() = "Try to update datetime from ticketdetails..."
    }

    private object ActiveChildProductLog : Function0<Any> {
        /**
         * Logged before the active child takes the new price and detail.
         */
        override fun invoke() = "We already have an active childproduct. Update ticketdetail and price in activechildproduct..."
    }

    private class ProductAfterValidationLog(val product: Product) : Function0<Any> {
        /**
         * The product after every step, for comparison with the entry logged before validation.
         */
        override fun invoke() = "Product After Validation: $product"
    }

    private class SubscriptionContractEndLog(val result: DateTime?) : Function0<Any> {
        /**
         * Null when the shop returned no date.
         */
        override fun invoke() = "getSubscriptionContractEnd Result: $result"
    }

    private class NoMatchingProductLog(val productRight: MutableMap.MutableEntry<String, Int>) : Function0<Any> {
        /**
         * Takes a map entry, but only its key appears in the text.
         */
        override fun invoke() = "adjustMultiUnitShoppingCartItems: No Matching product for ${productRight.key}"
    }

    private object UpdateDatetimeRetryLog : Function0<Any> {
        override fun invoke() = "Try to update datetime from ticketdetails..."
    }

    private class TicketClassLog(val ticketClass: String?) : Function0<Any> {
        /**
         * Logged before the subscription info request.
         */
        override fun invoke() = "for ticketclass: $ticketClass"
    }

    private class TicketClassSecondLog(val ticketClass: String?) : Function0<Any> {
        /**
         * Logged before the contract end request.
         */
        override fun invoke() = "for ticketclass: $ticketClass"
    }

    private class TicketIdLog(val ticketClass: String?) : Function0<Any> {
        /**
         * Logged before the cancellation request.
         */
        override fun invoke() = "for ticketId: $ticketClass"
    }

    private class SubscriptionInfoLog(val result: SubscriptionInfoResponse?) : Function0<Any> {
        /**
         * Null when the shop returned no info.
         */
        override fun invoke() = "getSubscriptionInfo Result: $result"
    }

    private class IgnoredAdultVoucherLog(val voucher: Voucher, val payload: CreateCiBoOrderPayload) : Function0<Any> {
        /**
         * The voucher type is part of the text.
         */
        override fun invoke() = "Ignoring '${voucher.type}' because NumAdults is '${payload.numAdults}'"
    }

    private class IgnoredChildVoucherLog(val payload: CreateCiBoOrderPayload) : Function0<Any> {
        /**
         * The count shows as null when the payload has none.
         */
        override fun invoke() = "Ignoring CiBoChildVoucher because NumChildren is '${payload.numChildren}'"
    }

    private class IgnoredBicycleVoucherLog(val payload: CreateCiBoOrderPayload) : Function0<Any> {
        /**
         * The count shows as null when the payload has none.
         */
        override fun invoke() = "Ignoring CiBoBicycleVoucher because NumBikes is '${payload.numBikes}'"
    }

    private class InvalidVoucherTypeLog(val voucher: Voucher) : Function0<Any> {
        /**
         * Logged for any voucher type that is not one of the three CiBo types.
         */
        override fun invoke() = "Invalid voucher type '${voucher.type} for createCiBoOrder'"
    }

    private object ClearingCacheLog : Function0<Any> {
        /**
         * Logged by clearTracking before the stores are emptied.
         */
        override fun invoke() = "Clearing Cache and TicketStorage"
    }

    private class GuestOrderResultLog(
        val result: OrderResponse,
        ) : Function0<Any> {
        /**
         * Used for the replies of both guest order creation and guest order confirmation.
         */
        override fun invoke() = "Guest Order Result: $result"
    }

    private object PurchaseErrorLog : Function0<Any> {
        /**
         * Logged when a cart purchase ends without an order.
         */
        override fun invoke() = "Error during purchase process"
    }

    private object PurchaseErrorSecondLog : Function0<Any> {
        /**
         * Logged when a guest order is not created.
         */
        override fun invoke() = "Error during purchase process"
    }

    private class GuestOrderValidationLog(
        val result: ValidateGuestOrderResponse,
        ) : Function0<Any> {
        /**
         * The whole validation reply, payer details included.
         */
        override fun invoke() = "Guest Order Validation result: $result"
    }

    private object GuestValidationErrorLog : Function0<Any> {
        /**
         * Logged when the shop gives no validation reply.
         */
        override fun invoke() = "Error during guest order validation process"
    }

    // endregion
}
