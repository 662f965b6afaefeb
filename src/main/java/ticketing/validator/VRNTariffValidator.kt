/*
 * Prepares and checks products of the VRN tariff: it builds a blueprint's option list, finds a
 * product from a form status or a credited ticket, resolves the active child product with its
 * ticket details, and checks a purchase's start stop against zones and stop tariffs.
 * createProductOptions adds the price level option with an empty list for stop tariffs, and
 * validateTicketCredit later fills that list from the stop tariff response before calling
 * selectMatchingChildProduct. checkTicketCredits and validateTicketCredit both change the passed
 * Product in place, writing activeChildProduct, mainTicketDetail and option data that later calls
 * read. Network lookups go through DefaultTicketingEfaNetworkProvider, and each returns a pair
 * whose second element, when set, is returned at once as the error.
 */
package ticketing.validator

import http.PersonalizationBackend
import http.ShopBackend
import ticketing.blueprint.ParentProductBlueprint
import ticketing.data.LoginParameters
import ticketing.data.ProductDataForm
import app.device.DateTime
import ticketing.error.ErrorCode
import ticketing.error.ErrorKind
import ticketing.error.TicketingError
import ticketing.error.productDataFormError
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import model.Efa
import shop.provider.DefaultTicketingEfaNetworkProvider
import ticketing.shop.CreditMyTicket
import ticketing.shop.ShoppingCart
import ticketing.ChildProduct
import ticketing.DateTimeProductOption
import ticketing.OriginZoneIdProductOption
import ticketing.OriginZoneNameProductOption
import ticketing.PassengerInfoProductOption
import ticketing.Price
import ticketing.PriceLevel
import ticketing.PriceLevelProductionOption
import ticketing.Product
import ticketing.ProductNumberOption
import ticketing.ProductOption
import ticketing.RelationIdStopZoneProductionOption
import ticketing.RelationIdValueProductionOption
import ticketing.StartStopProductOption
import app.solvatix.OptionsParser

/**
 * Tariff validator for VRN products; most of its work is filling and checking option state that is
 * kept on the Product objects it receives.
 */
class VRNTariffValidator : TariffValidator() {
    /**
     * Compared case-insensitively with Product.tariff when products are matched in
     * findMatchingProduct and findCreditedProduct.
     */
    override val tariffPrefix: String = "VRN"

    /**
     * Keeps only the children whose priceLevels contain the exact given level; when none match it
     * returns an empty list, which findCreditedProduct then replaces with all children.
     */
    private fun findProductsContaining(
        priceLevel: String,
        product: Product,
    ): List<ChildProduct> = product.childProducts.filter { it.priceLevels.contains(priceLevel) }

    /**
     * Options are added in a fixed order: origin stop, price level, valid from, zone id, zone
     * name, product number, ticket holder. Each parser option is added only when it returns
     * non-null. A null blueprint passes a null tariff to OptionsParser.create.
     */
    override fun createProductOptions(
        blueprint: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        authorizedForMultipleSale: Boolean,
    ): List<ProductOption> {
        val listProductOption = mutableListOf<ProductOption>()
        val baseProductOption = OptionsParser.create(blueprint?.tariff)
        // Option Origin
        val option1 = baseProductOption.originStopOption(blueprintListObject)
        if (option1 != null) {
            listProductOption.add(option1)
        }
        // Price
        if (blueprintListObject.containsKey("PriceLevel")) {
            // The cast assumes PriceLevel holds a JSON object; any other element, JsonNull
            // included, makes it throw.
            val priceLevel = blueprintListObject["PriceLevel"] as JsonObject
            var type: String? = null
            if (priceLevel.containsKey("Type")) {
                type = priceLevel["Type"]!!.jsonPrimitive.content
            }
            // Only the "stoptariff" type gets a price level option. Its list starts empty because
            // the levels depend on the chosen stop and are filled in validateTicketCredit.
            if ("stoptariff" == type) {
                // data == null & isFixed == false --> user can select a pricelevel
                // data not null and isFixed == true --> user get this price level
                listProductOption.add(
                    PriceLevelProductionOption(
                        availablePriceLevels = mutableListOf(),
                    ),
                )
            }
        }
        // Option Validfrom
        val option2 = baseProductOption.validFromOption(blueprintListObject, authorizedForMultipleSale)
        if (option2 != null) {
            listProductOption.add(option2)
        }
        // Option Zone Id
        val option3 = baseProductOption.originZoneIdOption(blueprintListObject)
        if (option3 != null) {
            listProductOption.add(option3)
        }
        // Option Zone Name
        val option4 = baseProductOption.originZoneNameOption(blueprintListObject)
        if (option4 != null) {
            listProductOption.add(option4)
        }
        // Product Number
        val option5 = baseProductOption.productNumberOption(blueprintListObject)
        if (option5 != null) {
            listProductOption.add(option5)
        }
        // Ticketholder
        val option6 = baseProductOption.ticketHolderOption(blueprintListObject)
        if (option6 != null) {
            listProductOption.add(option6)
        }
        return listProductOption
    }

    override fun findMatchingProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        partial: Boolean,
    ): Product? {
        // The efa id is the part of the status before the first dash, e.g. "4711-2" gives "4711",
        // and a status without a dash is used whole. The product must also carry the VRN tariff.
        // An empty status matches nothing.
        if (productDataForm.status.isNotEmpty()) {
            val efaId = productDataForm.status.split("-")[0]
            return productList.firstOrNull { product ->
                product.efaId == efaId &&
                    product.tariff.equals(
                        tariffPrefix,
                        true,
                    )
            }
        }
        return null
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun checkTicketCredits(
        product: Product,
        purchase: Boolean,
        efa: Efa?,
        shopBackend: ShopBackend,
        loginParameters: LoginParameters,
        shoppingCart: ShoppingCart,
    ): TicketingError? {
        // This branch runs for any non-purchase and for purchases of products with children. The
        // else branch is reached only by purchases of products without children.
        if (!purchase || product.childProducts.isNotEmpty()) {
            // check valid from
            // get active child product
            val validFromOption =
                product.options.filterIsInstance(DateTimeProductOption::class.java).firstOrNull()

            // The active child is searched again on purchase or when none is set yet. Otherwise
            // the result stays null and the already active child is used below.
            val activeChildResult =
                if (purchase || product.activeChildProduct == null) {
                    findActiveChildProduct(product)
                } else {
                    null
                }
            val error = activeChildResult?.second
            if (error != null) {
                return error
            }

            // A purchase that finds no active child is rejected as an invalid combination.
            if (purchase && activeChildResult?.first == null) {
                return TicketingError(ErrorCode.NotValidCombination.code, "")
            }

            service.debug { "activechild result=${activeChildResult?.first?.toString()}" }

            val alreadyActiveChild = product.activeChildProduct
            // Details are fetched on every non-purchase, and on a purchase only when the found
            // child differs by efaId from the current one. Example: current "A" and found "A"
            // keeps the stored details, while found "B" requests new ones.
            if (!purchase || alreadyActiveChild?.efaId != activeChildResult?.first?.efaId) {
                // only active product changed we have to get the detail

                val activeChild =
                    if (!purchase && alreadyActiveChild != null) {
                        alreadyActiveChild
                    } else {
                        activeChildResult?.first
                    }

                service.debug { "tempactivechild !=null ->${activeChild != null}" }

                // Requests the effective active child product details
                val tempChildProduct =
                    (activeChild ?: return TicketingError(ErrorCode.NotValidCombination.code, "")).run {
                        val dateTime = validFromOption?.resolveDateTime() ?: DateTime()
                        val result =
                            DefaultTicketingEfaNetworkProvider(
                                efa!!,
                            ).requestTicketDetails(product.tariff ?: "", efaId, dateTime)
                        val errorTicketDetail = result.second
                        if (errorTicketDetail != null) {
                            return errorTicketDetail
                        } else {
                            this.copy(
                                price =
                                    Price(
                                        total = (result.first?.priceBrutto ?: 0.0),
                                    ),
                                ticketDetail = result.first,
                            )
                        }
                    }
                // Both fields are written together so the product's main detail always describes
                // the child just chosen.
                product.mainTicketDetail = tempChildProduct.ticketDetail
                product.activeChildProduct = tempChildProduct
            }
        } else if (purchase) {
            // no child products: build the active child from the product itself
            product.activeChildProduct =
                ChildProduct(
                    efaId = product.efaId,
                    name = product.name,
                    ticketDetail = product.mainTicketDetail,
                )
            if (product.mainTicketDetail?.priceBrutto != null) {
                product.activeChildProduct!!.price = Price(total = product.mainTicketDetail!!.priceBrutto)
            }
        }

        // The credit check runs only with an active child and a totalCredit above 1, e.g. 2 is
        // checked and 1 is skipped. It needs a non-null efa.
        product.activeChildProduct?.run {
            if (product.totalCredit > 1) {
                checkAndAdjustAvailableCredit(product, efa!!, shopBackend, loginParameters, shoppingCart)
            }
        }
        return null
    }

    override fun findCreditedProduct(
        creditTicket: CreditMyTicket,
        originalProductList: List<Product>,
    ): Pair<Product?, TicketingError?> {
        // An empty url is rejected before any lookup.
        if (creditTicket.url.isEmpty()) {
            // nothing to look up, return early
            return Pair(
                first = null,
                second =
                    TicketingError.productDataFormError(
                        ErrorKind.NotValidEfaId.code,
                        "Efa id is not valid",
                    ),
            )
        }

        // First match is by ticketClass as efaId within the VRN tariff. If none, the url is tried
        // as efaId with no tariff check.
        val currentProduct =
            originalProductList.find {
                it.efaId == creditTicket.ticketClass && it.tariff.equals(tariffPrefix, ignoreCase = true)
            } ?: originalProductList.find { it.efaId == creditTicket.url }

        if (currentProduct == null) {
            return Pair(
                first = null,
                second =
                    TicketingError.productDataFormError(
                        ErrorKind.NoMatchingProduct.code,
                        "There isn't a matching product",
                    ),
            )
        }

        // Only the option types listed below are carried over; any other option is dropped from
        // the returned product.
        val configurationsEdited = mutableListOf<ProductOption>()

        currentProduct.options.forEach {
            when (it) {
                is DateTimeProductOption -> {
                    configurationsEdited.add(
                        it.copy(),
                    )
                }

                is PriceLevelProductionOption -> {
                    // MUST select price level for vrn
                    val level = PriceLevel(creditTicket.priceLevel)
                    configurationsEdited.add(
                        it.copy(
                            isFixed = true,
                            availablePriceLevels = listOf(PriceLevel(creditTicket.priceLevel)),
                            actualData = level,
                            initialData = level,
                        ),
                    )
                }

                is RelationIdStopZoneProductionOption -> {
                    configurationsEdited.add(
                        it.copy(),
                    )
                }

                is RelationIdValueProductionOption -> {
                    // The copy gets its own mutable list, so later edits to the selectable data do
                    // not go through the original option's list.
                    configurationsEdited.add(
                        it.copy(
                            availableDataList = it.availableDataList.toMutableList(),
                        ),
                    )
                }

                is StartStopProductOption -> {
                    configurationsEdited.add(
                        it.copy(),
                    )
                }

                is PassengerInfoProductOption -> {
                    configurationsEdited.add(
                        it.copy(),
                    )
                }

                is ProductNumberOption -> {
                    configurationsEdited.add(
                        it.copy(),
                    )
                }

                else -> {
                }
            }
        }
        // vrn - try selecting correct child product
        val childProducts =
            findProductsContaining(
                creditTicket.priceLevel,
                currentProduct,
            ).takeIf { it.isNotEmpty() } ?: currentProduct.childProducts
        // The returned copy has empty custom option lists and the children narrowed to those with
        // the credited price level.
        return Pair(
            currentProduct.copy(
                configurableOptions = configurationsEdited,
                customRequiredOptions = emptyList(),
                customOptionalOptions = emptyList(),
                childProducts = childProducts,
            ),
            null,
        )
    }

    override suspend fun validateTicketCredit(
        product: Product,
        purchase: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efa: Efa?,
        loginParameters: LoginParameters?,
    ): TicketingError? {
        // check credit
        loginParameters?.run {
            // The permission check runs only when login parameters are given; its error ends
            // validation.
            val error = checkPermission(product, this, personalizationBackend)
            if (error != null) {
                return error
            }
        }

        if (purchase) {
            val stopOption =
                product.options
                    .filterIsInstance<PriceLevelProductionOption>()
                    .firstOrNull()
            val validFromOption =
                product.options
                    .filterIsInstance<DateTimeProductOption>()
                    .firstOrNull()
            val startStopOption =
                product.options
                    .filterIsInstance<StartStopProductOption>()
                    .firstOrNull()

            val stop =
                startStopOption?.actualStop
            // The stop checks need all four options and a chosen stop; otherwise only the child
            // product is selected.
            if (startStopOption != null && stopOption != null && validFromOption != null && stop != null) {
                val dateTime = validFromOption.actualDateTime ?: DateTime()

                val

                // A null zone list skips all stop and price checks, selects the child and counts
                // as valid.
                zones =
                    DefaultTicketingEfaNetworkProvider(efa!!)
                        .requestStopZone(null, stop.id, dateTime)
                        .also { messageEntry ->
                            if (messageEntry.second != null) {
                                return messageEntry.second
                            }
                        }.first ?: run {
                        selectMatchingChildProduct(product)
                        return null
                    }

                // The stop is invalid when none of its zones belongs to the product's tariff
                // authority, and also when the zone list is empty.
                zones.none { it.tariffAuthority.equals(product.tariff, true) }.takeIf { it }?.run {
                    return TicketingError(ErrorCode.NotValidStop.code, "")
                }

                val zoneNameOption =
                    product.options
                        .filterIsInstance<OriginZoneNameProductOption>()
                        .firstOrNull()

                val zoneIdOption =
                    product.options
                        .filterIsInstance<OriginZoneIdProductOption>()
                        .firstOrNull()
                // Zone lists of all entries are merged, skipping null ones.
                val zoneNames =
                    zones.mapNotNull {
                        it.zones
                    }.flatten()

                // Joined with a slash, e.g. ["101","102"] and ["103"] give "101/102/103"; no zones
                // gives null, which clears the option data.
                val zoneNameAsStrings = if (zoneNames.isNotEmpty()) zoneNames.joinToString("/") else null
                val zoneIdAsStrings = if (zoneNames.isNotEmpty()) zoneNames.joinToString("/") else null
                zoneNameOption?.actualData = zoneNameAsStrings
                zoneIdOption?.actualData = zoneIdAsStrings
                // VRN REQUEST PRICE
                val tariffAuthority = product.tariff!!.lowercase()
                val requestStopTariff =
                    DefaultTicketingEfaNetworkProvider(efa).requestStopTariff(
                        tariffAuthority,
                        product.efaId,
                        stop.id,
                        dateTime,
                    ).also { messageEntry ->
                        if (messageEntry.second != null) {
                            return messageEntry.second
                        }
                    }

                // A null response and an empty list both reject the stop; only the null case
                // carries a message.
                val stopTariffs =
                    requestStopTariff.first
                        ?: run {
                            service.warn {
                                "StopTariff Response is null"
                            }
                            return TicketingError(ErrorCode.NotValidStop.code, "StopTariff response is null")
                        }
                if (stopTariffs.isEmpty()) {
                    service.warn {
                        "StopTariff Response is empty"
                    }
                    return TicketingError(ErrorCode.NotValidStop.code, "")
                }
                // Stop is valid
                val priceLevels =
                    stopTariffs.map {
                        // The label is "level/relation", e.g. "3" with relation "Nord" gives
                        // "3/Nord", or empty when there is no relation name. A null published
                        // level throws.
                        PriceLevel(
                            it.priceLevelPublished!!,
                            (
                                if (it.relationName.isNullOrEmpty()) {
                                    ""
                                } else {
                                    "${it.priceLevelPublished}/${it.relationName}"
                                }
                            ),
                        )
                    }

                stopOption.availablePriceLevels = priceLevels

                // A single offered level is selected automatically.
                if (stopOption.availablePriceLevels.size == 1) {
                    stopOption.actualData = stopOption.availablePriceLevels.first()
                }

                // A selection outside the new levels fails for a fixed option, as set by
                // findCreditedProduct, and is otherwise cleared so a new level must be chosen.
                if (stopOption.actualDataValue != null && stopOption.actualDataValue !in priceLevels) {
                    if (stopOption.isFixed) {
                        service.warn { "Selected stop does not math the fixed pricelevel value" }
                        return TicketingError(ErrorCode.NotValidStop.code, "")
                    } else {
                        stopOption.actualData = null
                    }
                }

                // Runs after the price levels are settled, so the child is chosen from the updated
                // option state.
                selectMatchingChildProduct(product)
            } else {
                selectMatchingChildProduct(product)
            }
        }
        return null
    }
}
