/*
 * Applies the RVV tariff rules on top of TariffValidator. It turns blueprint JSON into the product
 * options a form shows, then checks and completes a product when the form is updated.
 * createDefaultProductOptions and createProductOptions build option lists from the blueprint list
 * keys, customOptionsRequired and child product fields. validateProduct later reads those same
 * options back from the product, narrows target zones or loads municipalities and stops, and then
 * calls selectMatchingChildProduct. setUpActiveChildProduct picks or keeps the active child,
 * fetches its ticket details and price, and for multi-credit products runs
 * checkAndAdjustAvailableCredit; provider errors come back as the returned TicketingError, with
 * null meaning success.
 */
package ticketing.validator

import http.PersonalizationBackend
import http.ShopBackend
import app.device.DateTime
import app.ticketing.extensions.ProductOptionCollector
import app.ticketing.extensions.toStringMap
import app.solvatix.OptionsParser
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import model.Efa
import shop.provider.DefaultShopNetworkProvider
import shop.provider.DefaultTicketingEfaNetworkProvider
import ticketing.ChildProduct
import ticketing.DateTimeProductOption
import ticketing.MunicipalityProductOption
import ticketing.OriginZoneIdProductOption
import ticketing.ParkingPlaceProductOption
import ticketing.PassengerTypeProductOption
import ticketing.Price
import ticketing.PriceLevel
import ticketing.PriceLevelProductionOption
import ticketing.Product
import ticketing.ProductOption
import ticketing.QuotaPurchaseInfo
import ticketing.StartStopProductOption
import ticketing.TargetZoneIdProductOption
import ticketing.blueprint.ParentProductBlueprint
import ticketing.data.LoginParameters
import ticketing.data.ProductDataForm
import ticketing.error.ErrorCode
import ticketing.error.TicketingError
import ticketing.shop.ShoppingCart
import kotlin.math.ceil
import kotlin.math.max

class RVVTariffValidator: TariffValidator() {

    /**
     * findMatchingProduct compares this value, ignoring case, with a parent product's tariff when
     * matching falls back to the parent id.
     */
    override val tariffPrefix: String = ""

    /**
     * Adds at most one price level option to list, and only when the blueprint list has a
     * PriceLevel key. A descriptor defined in customOptionsRequired takes precedence and returns
     * early. Otherwise levels come from the children's firstClass values, but only if the
     * blueprint list's PriceLevel has no Type.
     */
    private fun addPriceLevelTariffs(blueprintObject: ParentProductBlueprint,
                                     blueprintListObject: JsonObject,
                                     list: MutableList<ProductOption>) {
        if (blueprintListObject.containsKey("PriceLevel")) {
            val customOptions = blueprintObject.customOptionsRequired
            if (customOptions != null && customOptions.containsKey("PriceLevel")) {
                val priceLevel = customOptions["PriceLevel"]
                if (priceLevel is JsonObject) {
                    // A missing Type leaves null, so the descriptor branch is skipped and control
                    // falls through to the blueprint list check below.
                    val type = if (priceLevel.containsKey("Type")) priceLevel["Type"]!!.jsonPrimitive.content else null
                    // Both capitalisations of the hidden key are accepted; when neither is
                    // present, the flag is false.
                    val hiddenElement = priceLevel["Hidden"]?: priceLevel["hidden"]
                    val hidden = hiddenElement?.jsonPrimitive?.boolean?: false
                    if ("descriptor"==type) {
                        val descriptorArray = priceLevel["Descriptor"] as JsonArray
                        // Each descriptor string is split on commas, and only entries with at
                        // least three fields are kept, as (price level, origin zone, target zone).
                        // Example: "A,Z1,Z2" gives Triple("A","Z1","Z2"), "A,Z1" is dropped, and
                        // any fields after the third are ignored.
                        val descriptor = descriptorArray.map { element ->
                            val content = element.jsonPrimitive.content
                            content.split(',')
                        }.filter { it.size>=3 }.map { Triple(it[0], it[1], it[2]) }
                        // No price levels are listed here; validateProduct derives the level from
                        // the descriptor once origin and target zones are chosen.
                        list.add(PriceLevelProductionOption(
                                isVisible = hidden,
                                availablePriceLevels = emptyList(),
                                descriptor = descriptor))
                        // Returning here skips the firstClass fallback, so a custom descriptor
                        // never produces a second price level option.
                        return
                    }
                }
            }
            val priceLevel = blueprintListObject["PriceLevel"]
            val type = if (priceLevel is JsonObject && priceLevel.containsKey("Type")) priceLevel["Type"]!!.jsonPrimitive.content else null
            // Only an untyped PriceLevel falls back to first-class data. A typed one adds nothing
            // here; a descriptor in the blueprint list is handled by createProductOptions.
            if (type==null) {
                var hasFirstClass = false
                if (blueprintObject.childProducts.isNotEmpty()) {
                    for (child in blueprintObject.childProducts) {
                        if (child.firstClass?.isNotEmpty() == true) {
                            hasFirstClass = true
                        }
                    }
                }
                if (hasFirstClass) {
                    // Each child yields the first and last entries of its firstClass list;
                    // duplicates are removed and pairs without a first entry are dropped. Example:
                    // ["1","First"] gives PriceLevel("1","First"), ["2"] gives
                    // PriceLevel("2","2"), and a null or empty firstClass is discarded.
                    val priceLevels = blueprintObject.childProducts.map {
                        Pair(it.firstClass?.firstOrNull(),
                                it.firstClass?.lastOrNull() ?: "")
                    }.distinct().mapNotNull {
                        it.first?.let { level -> PriceLevel(level, it.second) }
                    }
                    // The first distinct level in childProducts order is preselected.
                    list.add(PriceLevelProductionOption(availablePriceLevels = priceLevels, actualData = priceLevels.firstOrNull()))

                }
            }
        }
    }

    /**
     * Builds the options every product of this tariff starts with, in a fixed order: price level,
     * passenger type, parking place. Each is added only when its key is present in the blueprint
     * list.
     */
    override fun createDefaultProductOptions(blueprintObject: ParentProductBlueprint, blueprintListObject: JsonObject, zoneRequired: Boolean): MutableList<ProductOption> {
        val list = mutableListOf<ProductOption>()
        addPriceLevelTariffs(blueprintObject, blueprintListObject, list)
        if (blueprintListObject.containsKey("PassengerType")) {
            val passengerTypes = mutableListOf<String>()
            // Only the first passengerType entry of each child counts; children without one are
            // skipped.
            for (child in blueprintObject.childProducts) {
                val passengerType = child.passengerType?.firstOrNull()
                if (passengerType != null) {
                    passengerTypes.add(passengerType)
                }
            }
            // Duplicates are removed, keeping first-seen order, and the first type is preselected.
            // With no usable children, the option is still added, with an empty list and a null
            // selection.
            val available = passengerTypes.distinct()
            val selected = available.firstOrNull()
            list.add(PassengerTypeProductOption(availableTypes = available, actualData = selected))
        }
        // Parking places follow the same rule as passenger types, using each child's first
        // parkingPlace entry.
        if (blueprintListObject.containsKey("ParkingPlace")) {
            val parkingPlaces = mutableListOf<String>()
            for (child in blueprintObject.childProducts) {
                val parkingPlace = child.parkingPlace?.firstOrNull()
                if (parkingPlace != null) {
                    parkingPlaces.add(parkingPlace)
                }
            }
            val available = parkingPlaces.distinct()
            val selected = available.firstOrNull()
            list.add(ParkingPlaceProductOption(availableParkingPlaces = available, actualData = selected))
        }
        return list
    }

    /**
     * Builds the options taken from the blueprint list. These are hidden zone options for a
     * descriptor price level and start stop options (plus a municipality option for municipality
     * tickets). They are followed by whatever OptionsParser returns for license plate, valid-from,
     * ticket class, ticket number and ticket holder, in that order; null results are skipped.
     */
    override fun createProductOptions(blueprintObject: ParentProductBlueprint?, blueprintListObject: JsonObject, isDated: Boolean):
            MutableList<ProductOption> {
        val list = mutableListOf<ProductOption>()
        // The parser is created even when blueprintObject is null, in which case it receives a
        // null tariff.
        val parser = OptionsParser.create(blueprintObject?.tariff)

        var originStopHidden = false
        if (blueprintListObject.containsKey("PriceLevel")) {
            val priceLevel = blueprintListObject["PriceLevel"] as JsonObject?
            val type = priceLevel?.get("Type")?.jsonPrimitive?.content
            // Only a descriptor-typed price level produces zone options here, and the origin zones
            // are the distinct second fields of the triples. Example: A,Z1,Z2 and B,Z1,Z3 give
            // origin zones [Z1], with Z1 preselected.
            if ("descriptor" == type) {
                val descriptorArray = priceLevel?.get("Descriptor") as JsonArray
                val descriptor = descriptorArray.map { element ->
                    val content = element.jsonPrimitive.content
                    content.split(',')
                }.filter { it.size>=3 }.map { Triple(it[0], it[1], it[2]) }
                val zones = descriptor.map {
                    it.second
                }.distinct()
                val zone = zones.firstOrNull()
                list.add(OriginZoneIdProductOption(
                        isVisible = false,
                        availableZones = zones,
                        actualData = zone)
                )
                // Target zones stay unset here; validateProduct fills them from the descriptor
                // entries that match the chosen origin zone.
                list.add(TargetZoneIdProductOption(
                        isVisible = false))
            }
        }
        if ((blueprintListObject.containsKey("OriginStop"))) {
            // An explicit JSON null still yields a start stop option, built with default settings.
            if (blueprintListObject["OriginStop"] is JsonNull) {
                list.add(StartStopProductOption())
            } else {
                val originStop = blueprintListObject["OriginStop"] as JsonObject?
                val type = originStop?.get("Type")?.jsonPrimitive?.content
                // Both capitalisations of the hidden key are read; if neither is present,
                // originStopHidden keeps its false default.
                val hiddenElement = originStop?.get("Hidden") ?: originStop?.get("hidden")
                if (hiddenElement != null) {
                    originStopHidden = hiddenElement.jsonPrimitive.boolean
                }
                // A municipality ticket adds a municipality option with an empty list, ahead of
                // the start stop option. validateProduct downloads the municipalities and stops on
                // update.
                if ("municipalityticket" == type) {
                    val municipalityOption = MunicipalityProductOption(availableMunicipalities = emptyList())
                    list.add(municipalityOption)
                }
                val startStopOption = StartStopProductOption(
                        isVisible = originStopHidden,
                        type = type)
                // A Filter object is copied into the start stop option as a string map.
                val filter = originStop?.get("Filter") as JsonObject?
                if (filter != null) {
                    startStopOption.filter = filter.toStringMap()
                }
                list.add(startStopOption)
            }
        }
        // For each of the following options, the parser decides from the blueprint list whether it
        // exists; null means the option is not offered.
        val licensePlateOption = parser.licensePlateOption(blueprintListObject)
        if (licensePlateOption!=null) {
            list.add(licensePlateOption)
        }

        // isDated affects only the valid-from option.
        val validFromOption = parser.validFromOption(blueprintListObject, isDated)
        if (validFromOption!=null) {
            list.add(validFromOption)
        }

        val ticketClassOption = parser.requiredTicketClassOption(blueprintListObject)
        if (ticketClassOption!=null) {
            list.add(ticketClassOption)
        }

        val ticketNumberOption = parser.requiredTicketNumberOption(blueprintListObject)
        if (ticketNumberOption!=null) {
            list.add(ticketNumberOption)
        }

        val ticketHolderOption = parser.ticketHolderOption(blueprintListObject)
        if (ticketHolderOption!=null) {
            list.add(ticketHolderOption)
        }
        return list
    }

    /**
     * Find a matching product with a list of child products
     */
    override fun findMatchingProduct(productDataForm: ProductDataForm,
                                     productList: List<Product>,
                                     update: Boolean): Product? {
        // Matching uses the form's status string. The first choice is any product with a child
        // whose efaId equals status. The fallback is a parent whose efaId equals the part of
        // status before the first dash and whose tariff matches tariffPrefix. An empty status
        // returns null at once.
        val status = productDataForm.status
        if (status.length>0) {
            val matchingProduct = productList.firstOrNull {
                val matchingChildren = it.childProducts.filter {
                    it.efaId==status
                }
                matchingChildren.isNotEmpty()
            }
            if (matchingProduct!=null) {
                return matchingProduct
            }

            // Example: status "123-4" with no matching child falls back to parent id "123"; a
            // status without a dash uses the whole string.
            val parts = status.split("-")
            val parentId = parts[0]

            // check in all parent products
            val parentProducts = productList.filter {
                it.efaId==parentId && it.tariff.equals(tariffPrefix, ignoreCase=true)
            }
            return parentProducts.firstOrNull()
        }
        return null
    }

    override suspend fun checkAndAdjustAvailableCredit(product: Product,
                                                       efa: Efa,
                                                       shopBackend: ShopBackend,
                                                       loginParameters: LoginParameters?,
                                                       shoppingCart: ShoppingCart): TicketingError? {
        // Maps a ticket id to its available credit. It is filled from the server first, then
        // adjusted for the cart.
        val credits = mutableMapOf<String, Int>()

        // request quota credit if a user is logged in
        if (loginParameters!=null) {
            val shopProvider = DefaultShopNetworkProvider(shopBackend)
            val accessToken = loginParameters.accessToken
            val quotaResult = shopProvider.requestQuotaTicketInfo(accessToken)
            if (quotaResult.second!=null) {
                // error case
                return quotaResult.second
            }
            // Several quota entries for the same basic ticket are summed.
            quotaResult.first?.forEach {
                val ticketId = it.basicTicketId
                if (credits.containsKey(ticketId)) {
                    credits[ticketId] = credits[ticketId]!! + it.quotaCredit
                } else {
                    credits[ticketId] = it.quotaCredit
                }
            }
        }

        // loop over all products in cart as well
        for (item in shoppingCart.items) {
            // Only cart items with totalCredit above 1 change the credits. Artificial items add
            // their units. Other items subtract their units from the stored credit, or from
            // totalCredit when the stored credit is zero or absent. Example: totalCredit 10, no
            // stored credit and 3 units gives 7; an artificial item with 3 units on a stored
            // credit of 5 gives 8.
            if (item.product.totalCredit>1) {
                val efaId = item.product.efaId
                var credit = if (credits.containsKey(efaId)) credits[efaId]!! else 0
                val units = item.product.activeChildProduct?.ticketDetail?.properties?.numberOfUnits ?: 0
                credit = if (item.isArtificial) {
                    credit + units
                } else {
                    val base = if (credit==0) item.product.totalCredit else credits[efaId]!!
                    base - units
                }
                credits[efaId] = credit
            }
        }
        // total sums the credits for every default and optional tariff product id of the active
        // child; ids without a credit count as 0. The active child must carry
        // ticketDetail.properties, since each access uses !!.
        var total = 0
        for (tariffProduct in product.activeChildProduct!!.ticketDetail!!.properties!!.tariffProductDefault?: listOf()) {
            total += credits[tariffProduct.productId]?: 0
        }
        for (tariffProduct in product.activeChildProduct!!.ticketDetail!!.properties!!.tariffProductOption?: listOf()) {
            total += credits[tariffProduct.productId]?: 0
        }
        // quotaCredit is the number of units the active child requires, or 0 when unset.
        val quotaCredit = product.activeChildProduct!!.ticketDetail!!.properties!!.numberOfUnits ?: 0

        // update ticket name, max quota
        val efaProvider = DefaultTicketingEfaNetworkProvider(efa)
        // Details are requested for the product's own efaId at the current time. They must be
        // non-null for the purchase info built below.
        val detailsResult = efaProvider.requestTicketDetails(product.tariff!!, product.efaId, DateTime())
        if (detailsResult.second!=null) {
            return detailsResult.second
        }
        val ticketDetail = detailsResult.first
        // Number of charges still needed, rounded up and never negative. Example: quotaCredit 12,
        // total 5 and totalCredit 4 give ceil(7 / 4.0) = 2; a total of 15 gives 0.
        val maxActual = max(0, ceil((quotaCredit-total)/product.totalCredit.toDouble()).toInt())
        val purchaseInfo = QuotaPurchaseInfo(
                chargingTicketName = ticketDetail?.name?: product.name,
                chargingTicketId = ticketDetail?.id?: product.efaId,
                chargingTicketDetails = ticketDetail!!,
                requiredQuota = quotaCredit,
                remainingQuota = total,
                requiredNumberOfCharges = maxActual,
                pricePerCharge = Price(ticketDetail.priceBrutto)
        )
        // The active child's own price is set to zero, while the price per charge is kept in
        // purchaseInfo.
        product.activeChildProduct!!.remainingQuota = total
        product.activeChildProduct!!.price = Price(0.0)
        product.activeChildProduct!!.quotaPurchaseInfo = purchaseInfo
        return null
    }

    /**
     * Makes sure the product has an active child with current ticket details and a price, then
     * runs the quota check for multi-credit products. On a first call (update false), an existing
     * active child is kept. On update, the child is looked up again and details are fetched only
     * when its efaId changed.
     */
    override suspend fun setUpActiveChildProduct(product: Product,
                                                 update: Boolean,
                                                 efa: Efa?,
                                                 shopBackend: ShopBackend,
                                                 loginParameters: LoginParameters,
                                                 shoppingCart: ShoppingCart
    ): TicketingError? {

        var error: TicketingError? = null
        if (!update || product.childProducts.isNotEmpty()) {
            val options = sequence(ProductOptionCollector(product))
            // Takes the first element that is either null or a DateTimeProductOption, so a null
            // element reached first ends the search with null. The chosen date sets the date the
            // details are requested for; without one, the current time is used.
            val dateTimeOption = options.firstOrNull { it == null || it is DateTimeProductOption } as DateTimeProductOption?
            var activeChildResult: Pair<ChildProduct?, TicketingError?>? = null
            // A lookup happens on update or when no active child exists yet; an update that finds
            // no child is reported as an invalid combination.
            if (update || product.activeChildProduct==null) {
                activeChildResult = findActiveChildProduct(product)
                if (activeChildResult?.second!=null) {
                    return activeChildResult.second
                }
                if (update && activeChildResult?.first==null) {
                    // error
                    return TicketingError(ErrorCode.NotValidCombination.code, "")
                }
            }
            // The log text is built by a function object, only when that object is invoked.
            logger.debug(ActiveChildResultDescription(activeChildResult))
            var unchanged = false
            // When the looked-up child has the same efaId as the current one, nothing is fetched
            // and the active child stays as it is.
            if (update) {
                val activeId = product.activeChildProduct?.efaId
                val foundId = activeChildResult?.first?.efaId
                if (activeId==foundId) {
                    unchanged = true
                }
            }

            if (!unchanged) {
                // On a first call an existing active child is reused; otherwise the newly found
                // one is used. If it is null, NotValidCombination is returned before any request.
                val tempActiveChild = if (!update && product.activeChildProduct!=null) product.activeChildProduct!! else activeChildResult?.first

                logger.debug(TempActiveChildDescription(tempActiveChild))
                // efa must be non-null on this path; the !! throws otherwise.
                val efaProvider = DefaultTicketingEfaNetworkProvider(efa!!)
                val detailsResult = efaProvider.requestTicketDetails(product.tariff?: "", (tempActiveChild ?: return TicketingError(ErrorCode.NotValidCombination.code, "")).efaId, (dateTimeOption?.resolveDateTime() ?: DateTime()))
                if (detailsResult.second!=null) {
                    return detailsResult.second
                }
                val price = detailsResult.first?.priceBrutto ?: 0.0
                // The child is copied with the fetched price (0.0 when the details lack one) and
                // the details, and the same details become the product's mainTicketDetail.
                val updatedChild = tempActiveChild.copy(price=Price(price), ticketDetail=detailsResult.first)
                product.mainTicketDetail = detailsResult.first
                product.activeChildProduct = updatedChild
            }
        } else if (update) {
            // An update of a product without children turns the product itself into its active
            // child, priced from mainTicketDetail when that exists.
            product.activeChildProduct = ChildProduct(efaId=product.efaId,
                    name=product.name,
                    ticketDetail=product.mainTicketDetail)
            product.mainTicketDetail?.run {
                product.activeChildProduct!!.price = Price(product.mainTicketDetail!!.priceBrutto)
            }
        }


        // check quota credit
        if (product.activeChildProduct!=null && product.totalCredit>1) {
            // Runs only for products with an active child and totalCredit above 1; efa must then
            // be non-null.
            error = checkAndAdjustAvailableCredit(product, efa!!, shopBackend, loginParameters, shoppingCart)
        }
        return error
    }

    /**
     * Revalidates option choices after a form change; a call that is not an update returns null
     * without changes. Descriptor zones narrow the target zones and set the price level, while
     * municipality tickets load municipalities and their stops on demand. Every path that does not
     * return a provider error ends in selectMatchingChildProduct.
     */
    override suspend fun validateProduct(product: Product, update: Boolean, personalizationBackend: PersonalizationBackend?, efa: Efa?, loginParameters: LoginParameters?): TicketingError? {
        if (!update) {
            return null
        }
        val options = sequence(ProductOptionCollector(product))
        // Each lookup stops at the first element that is null or of the wanted type, as in
        // setUpActiveChildProduct.
        val priceLevelOption = options.firstOrNull { it == null || it is PriceLevelProductionOption } as PriceLevelProductionOption?
        val originZoneOption = options.firstOrNull { it == null || it is OriginZoneIdProductOption } as OriginZoneIdProductOption?
        val targetZoneOption = options.firstOrNull { it == null || it is TargetZoneIdProductOption } as TargetZoneIdProductOption?
        val municipalityOption = options.firstOrNull { it == null || it is MunicipalityProductOption } as MunicipalityProductOption?
        val startStopOption = options.firstOrNull { it == null || it is StartStopProductOption } as StartStopProductOption?

        if (priceLevelOption?.descriptor==null || originZoneOption==null || targetZoneOption==null) {
            // Without descriptor zones, products lacking either the start stop or the municipality
            // option are finished here.
            if (startStopOption==null || municipalityOption==null) {
                selectMatchingChildProduct(product)
                return null
            }
        } else {
            // origin and target zone options are present
            targetZoneOption.isEnabled = false
            // Example: descriptor entries (A,Z1,Z2), (B,Z1,Z3) and (C,Z2,Z3) with origin Z1 give
            // targets [Z2, Z3]. A previous target of Z3 is kept, while a target outside that list
            // is replaced by Z2 and the price level is cleared.
            if (originZoneOption.actualDataValue!=null) {
                val targetZones = priceLevelOption.descriptor!!.filter {
                    it.second==originZoneOption.actualDataValue
                }.map {
                    it.third
                }
                targetZoneOption.availableZones = targetZones
                targetZoneOption.isEnabled = targetZones.isNotEmpty()
                if (!targetZoneOption.availableZones!!.contains(targetZoneOption.actualData)) {
                    targetZoneOption.actualData = targetZoneOption.availableZones!!.firstOrNull()
                    priceLevelOption.setActualData(null)
                }
                if (originZoneOption.actualDataValue!=null && targetZoneOption.actualData!=null) {
                    // A matching entry exists whenever the target came from the filtered list. Its
                    // first field fills both fields of the PriceLevel, so (A,Z1,Z2) selects
                    // PriceLevel(A, A).
                    val entry = priceLevelOption.descriptor!!.first {
                        it.second==originZoneOption.actualDataValue && it.third==targetZoneOption.actualData
                    }
                    priceLevelOption.setActualData(PriceLevel(entry.first, entry.first))
                }
            }
        }
        // The descriptor branch falls through to here, so the same check is repeated for it.
        if (startStopOption==null || municipalityOption==null) {
            selectMatchingChildProduct(product)
            return null
        }
        // municipality filter active
        // check if municipalities are downloaded, if not, request these
        if (municipalityOption.availableMunicipalities.isNullOrEmpty()) {
            // Municipalities are fetched only while the option's list is null or empty, and the
            // first one is preselected; efa must be non-null here.
            val efaProvider = DefaultTicketingEfaNetworkProvider(efa!!)
            val municipalitiesResult = efaProvider.requestMunicipalities(product.tariff!!)
            if (municipalitiesResult.second!=null) {
                return municipalitiesResult.second
            }
            municipalityOption.availableMunicipalities = municipalitiesResult.first!!
            municipalityOption.setActualData(municipalityOption.availableMunicipalities.firstOrNull())
        }
        // check if stops in the municipality are downloaded, if not, request these
        startStopOption.isEnabled = false
        // The start stop option stays disabled unless stops are known for the selected
        // municipality, and also when no municipality is selected.
        if (municipalityOption.actualDataValue!=null) {
            // Cached stops are dropped when the first stop's countryId differs from the selected
            // municipality id as text.
            if (!startStopOption.availableStops.isNullOrEmpty() &&
                    (startStopOption.availableStops!!.first().countryId != municipalityOption.actualDataValue!!.id.toString())) {
                // we need to reset the current stops, since municipality has changed
                startStopOption.availableStops = null
                startStopOption.actualData = null
            }
            // Cached stops together with a known ticketId mean no request is needed.
            if (!startStopOption.availableStops.isNullOrEmpty() && municipalityOption.actualDataValue!!.ticketId!=null) {
                startStopOption.isEnabled = !startStopOption.availableStops.isNullOrEmpty()
                selectMatchingChildProduct(product)
                return null
            }
            val efaProvider = DefaultTicketingEfaNetworkProvider(efa!!)
            // In the result, the third part is the error, the first holds the stops and the second
            // the ticketId. Storing that ticketId on the municipality lets later validations skip
            // this request.
            val stopsResult = efaProvider.requestMunicipalityStops(product.tariff!!, municipalityOption.actualDataValue!!.id)
            if (stopsResult.third!=null) {
                return stopsResult.third
            }
            val stops = stopsResult.first
                    ?: return TicketingError(ErrorCode.NotValidStop.code, "No stops found for municipality")
            municipalityOption.actualDataValue!!.ticketId = stopsResult.second
            startStopOption.availableStops = stops
            startStopOption.isEnabled = stops.isNotEmpty()
            startStopOption.isEnabled = !startStopOption.availableStops.isNullOrEmpty()
        }
        selectMatchingChildProduct(product)
        return null
    }

    /**
     * Builds the log text for the active child lookup result, only when invoked.
     */
    private class ActiveChildResultDescription(private val result: Pair<ChildProduct?, TicketingError?>?)
        : () -> Any {
            override fun invoke(): Any {
                return "activechild result="+(result?.first)?.toString()
            }
    }

    /**
     * Builds log text that reports only whether a temporary active child exists.
     */
    private class TempActiveChildDescription(private val child: ChildProduct?) : () -> Any {
        override fun invoke(): Any {
            return "tempactivechild !=null ->"+(child!=null)
        }
    }

}
