/*
 * Validates and prepares products of the AAC tariff. It builds a product's options from its
 * blueprint JSON and maps product data codes to products. During validation it chooses a child
 * product by price level and asks the EFA network provider for stop zones, tariff areas and ticket
 * details. The answers are written back into the product's mutable options, selected child and
 * active child. validateTicketCredit runs selectMatchingChildProduct before
 * setUpRelationIdProductOption, and setUpActiveChildProduct prices the active child. Every step
 * returns a TicketingError when it fails, and null when it succeeds or when there is nothing to do
 * yet.
 */
package ticketing.validator

import app.device.DateTime
import app.solvatix.OptionsParser
import http.PersonalizationBackend
import http.ShopBackend
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import model.Efa
import shop.provider.DefaultTicketingEfaNetworkProvider
import ticketing.blueprint.ParentProductBlueprint
import ticketing.data.LoginParameters
import ticketing.data.ProductData
import ticketing.data.ProductDataForm
import ticketing.data.TicketDetail
import ticketing.error.ErrorCode
import ticketing.error.TicketingError
import ticketing.shop.ShoppingCart
import ticketing.ChildProduct
import ticketing.DateTimeProductOption
import ticketing.OriginStopTariffAuthorityAssignedIdProductOption
import ticketing.OriginZoneIdProductOption
import ticketing.OriginZoneNameProductOption
import ticketing.PassengerCountProductOption
import ticketing.Price
import ticketing.PriceLevel
import ticketing.PriceLevelProductionOption
import ticketing.Product
import ticketing.ProductNumberOption
import ticketing.ProductOption
import ticketing.RelationIdStopZoneProductionOption
import ticketing.RelationIdTariffAreaProductOption
import ticketing.RelationIdValueProductionOption
import ticketing.StartStopProductOption
import ticketing.TargetZoneIdProductOption
import ticketing.TargetZoneNameProductOption
import ticketing.TicketManager

/**
 * Tariff validator for AAC products; findMatchingProduct accepts only products whose tariff equals
 * tariffPrefix, ignoring case.
 */
class AACTariffValidator : TariffValidator() {

    /**
     * tariff name handled by this validator
     */
    override val tariffPrefix: String = "AAC"

    /**
     * Returns the one child whose price levels contain the selected price level. Several matches,
     * or none, give null.
     */
    private fun findMatchingOption(product: Product): ChildProduct? {
        // With no price level option, or no selected level, the value looked up in each child's
        // priceLevels is null.
        val priceLevelOption = product.options.filterIsInstance<PriceLevelProductionOption>()
            .firstOrNull()
        var matchingOption: ChildProduct? = null
        val candidates = arrayListOf<ChildProduct>()
        val matchingChildren = arrayListOf<ChildProduct>()
        for (child in product.childProducts) {
            if (child.priceLevels.contains(priceLevelOption?.actualDataValue?.value)) {
                matchingChildren.add(child)
            }
        }
        // candidates is empty at this point, so it takes all matching children whenever the
        // product has any children at all.
        if (candidates.isEmpty() && product.childProducts.isNotEmpty()) {
            candidates.addAll(matchingChildren)
        }
        // Uniqueness is required: with children A and B both listing the selected level, the
        // result is null, not A.
        if (candidates.size > 1) {
            matchingOption = null
        } else if (candidates.isNotEmpty()) {
            matchingOption = candidates.firstOrNull()
        }
        return matchingOption
    }

    /**
     * Fills the relation and zone options of a product from network requests and returns the first
     * request error, or null. A start stop option takes the stop-zone path; without it, a
     * tariff-area option takes the origin and destination path. A relation value option then
     * always triggers its own ticket-detail request. The steps write into the option objects held
     * by product.options, so later steps and later calls see the new values.
     */
    private suspend fun setUpRelationIdProductOption(
        product: Product,
        efa: Efa
    ): TicketingError? {
        // Retrieve relevant options from the product
        val priceLevelOption: PriceLevelProductionOption? =
            product.options.filterIsInstance<PriceLevelProductionOption>().firstOrNull()
        val productNumberOption: ProductNumberOption? =
            product.options.filterIsInstance<ProductNumberOption>().firstOrNull()
        val startStopOption: StartStopProductOption? =
            product.options.filterIsInstance<StartStopProductOption>().firstOrNull()
        val dateTimeOption: DateTimeProductOption? =
            product.options.filterIsInstance<DateTimeProductOption>().firstOrNull()
        val targetZoneIdOption: TargetZoneIdProductOption? =
            product.options.filterIsInstance<TargetZoneIdProductOption>().firstOrNull()
        val originStopTariffAuthorityOption: OriginStopTariffAuthorityAssignedIdProductOption? =
            product.options
                .filterIsInstance<OriginStopTariffAuthorityAssignedIdProductOption>().firstOrNull()

        // Set originStopTariffAuthorityAssignedId option if start/stop option present
        if (startStopOption != null && originStopTariffAuthorityOption != null) {
            // An empty stop id is stored as null, so an empty id and a missing id look the same.
            originStopTariffAuthorityOption.actualData = startStopOption.actualStop?.stopId?.takeIf { it.isNotEmpty() }
        }

        // Retrieve additional relevant options
        val relationIdStopZoneOption: RelationIdStopZoneProductionOption? =
            product.options.filterIsInstance<RelationIdStopZoneProductionOption>()
                .firstOrNull()
        val relationIdTariffAreaOption: RelationIdTariffAreaProductOption? =
            product.options.filterIsInstance<RelationIdTariffAreaProductOption>().firstOrNull()

        var ticketDetail: TicketDetail? = null
        // The stop-zone path needs all four options; when any one is missing, the tariff-area path
        // is tried instead.
        if (startStopOption != null && dateTimeOption != null && relationIdStopZoneOption != null && priceLevelOption != null) {
            // Request the stop zones of the start stop, then the ticket details of the matching child
            val priceLevel = priceLevelOption.actualDataValue?.value
            val stopId = startStopOption.actualStop?.id
            val requestedTime = dateTimeOption.actualDateTime
            // An incomplete selection is not an error: the method returns early with no request
            // until price level, stop and time are all set.
            if (priceLevel.isNullOrBlank() || stopId.isNullOrBlank() || requestedTime == null) {
                return null
            }
            // Nothing to do if the stop zones were already requested for this selection
            if (relationIdStopZoneOption.priceLevel == priceLevel && relationIdStopZoneOption.stopId == stopId && relationIdStopZoneOption.requestedTime == requestedTime && relationIdStopZoneOption.availableDataList.isNotEmpty()) return null
            // Each provider call returns a pair of result and error, and a non-null error is
            // passed straight back to the caller.
            val stopZoneResponse = DefaultTicketingEfaNetworkProvider(efa).requestStopZone(priceLevel, stopId, requestedTime)
            if (stopZoneResponse.second != null) return stopZoneResponse.second

            val zones = stopZoneResponse.first
            var matchingChild: ChildProduct? = null
            if (zones != null) {
                // Only zones whose tariff authority equals the product's tariff, ignoring case,
                // are kept; a stop with none of them is rejected as NotValidStop.
                val zoneList = zones.filter { it.tariffAuthority.equals(product.tariff, true) }
                if (zoneList.isEmpty()) {
                    return TicketingError(ErrorCode.NotValidStop.code, "")
                }
                // The cache key is stored once the ticket details succeed, so the check above can
                // skip the next identical request. The first zone becomes the default selection.
                relationIdStopZoneOption.availableDataList = zoneList
                relationIdStopZoneOption.actualData = zoneList.first()
                // The child is chosen by price level alone, and a null zone list also leaves it
                // null, which gives NotValidCombination below.
                matchingChild = findMatchingOption(product)
            }

            if (matchingChild == null) {
                return TicketingError(ErrorCode.NotValidCombination.code, "")
            }
            // The ticket details belong to the matching child's efaId, not the parent product; a
            // null tariff is sent as an empty string.
            val ticketDetailResponse = DefaultTicketingEfaNetworkProvider(efa).requestTicketDetails(
                product.tariff ?: "", matchingChild.efaId, dateTimeOption.resolveDateTime() ?: DateTime()
            )
            if (ticketDetailResponse.second != null) return ticketDetailResponse.second
            ticketDetail = ticketDetailResponse.first
            if (productNumberOption != null && ticketDetail != null) {
                productNumberOption.actualData = ticketDetail.net ?: ""
            }
            // Every early return above leaves the old key in place, so a failed or rejected
            // selection is requested again on the next call.
            relationIdStopZoneOption.priceLevel = priceLevel
            relationIdStopZoneOption.stopId = stopId
            relationIdStopZoneOption.requestedTime = requestedTime
        } else if (dateTimeOption != null && relationIdTariffAreaOption != null && priceLevelOption != null) {
            // Request the origin (and destination) tariff areas and fill up the zone options
            val priceLevel = priceLevelOption.actualDataValue?.value
            val requestedTime = dateTimeOption.actualDateTime
            if (priceLevel.isNullOrBlank() || requestedTime == null) {
                return null
            }
            // destinationEnabled is only ever switched on here, never back off, once the product
            // has a target zone id option.
            if (targetZoneIdOption != null) {
                logger.log { "DestinationZoneOption found. set destinationenabled" }
                relationIdTariffAreaOption.destinationEnabled = true
            }

            logger.log { "request origin selection list" }
            // The origin list is requested with no area id; product.tariff must be non-null here
            // because of the !! operator.
            val originResponse = DefaultTicketingEfaNetworkProvider(efa).requestTariffArea(
                product.tariff!!, requestedTime, product.efaId, priceLevel
            )
            if (originResponse.second != null) return originResponse.second
            val origins = originResponse.first
            if (origins != null) {
                relationIdTariffAreaOption.availableOriginDataList =
                    origins.map { it.relationKeys!!.first().areas!!.first() }
                // If the chosen origin at index 0 is no longer offered, the whole selection is
                // cleared, the destination with it.
                if (relationIdTariffAreaOption.actualData != null && relationIdTariffAreaOption.actualData!!.isNotEmpty()) {
                    if (!relationIdTariffAreaOption.availableOriginDataList.contains(relationIdTariffAreaOption.actualData!![0])) {
                        logger.log { "resetting set origin and destination zones" }
                        relationIdTariffAreaOption.actualData = null
                    }
                }
            }

            // Destinations and zone options are handled only once an origin is chosen; until then,
            // only the origin list is refreshed.
            if (!relationIdTariffAreaOption.actualData.isNullOrEmpty()) {
                if (relationIdTariffAreaOption.destinationEnabled) {
                    logger.log { "request destination selection list" }
                    // This request passes the chosen origin's areaId, so the destination list
                    // depends on the origin.
                    val destinationResponse = DefaultTicketingEfaNetworkProvider(efa).requestTariffArea(
                        product.tariff!!, requestedTime, product.efaId, priceLevel,
                        relationIdTariffAreaOption.actualData!!.firstOrNull()?.areaId
                    )
                    if (destinationResponse.second != null) return destinationResponse.second
                    val destinations = destinationResponse.first
                    if (destinations != null) {
                        relationIdTariffAreaOption.availableDestinationDataList =
                            destinations.map { it.relationKeys!!.first().areas!!.last() }
                        if (relationIdTariffAreaOption.actualData != null && relationIdTariffAreaOption.actualData!!.size > 1) {
                            if (!relationIdTariffAreaOption.availableDestinationDataList.contains(relationIdTariffAreaOption.actualData!![1])) {
                                logger.log { "resetting destination zone" }
                                // Only the destination is dropped: [A, B] with B no longer offered
                                // becomes [A], and the origin stays chosen.
                                relationIdTariffAreaOption.actualData = listOf(relationIdTariffAreaOption.actualData!![0])
                            }
                        }
                    }
                }

                logger.log { "trying to fill up zones" }
                val originZoneName: OriginZoneNameProductOption? =
                    product.options.filterIsInstance<OriginZoneNameProductOption>().firstOrNull()
                val originZoneId: OriginZoneIdProductOption? =
                    product.options.filterIsInstance<OriginZoneIdProductOption>().firstOrNull()
                // The origin zone options mirror index 0 of the tariff area selection, which is
                // non-empty at this point.
                if (originZoneName != null) {
                    originZoneName.actualData = relationIdTariffAreaOption.actualData!![0].areaName
                }
                if (originZoneId != null) {
                    originZoneId.actualData = relationIdTariffAreaOption.actualData!![0].areaId
                }
                // Target zone options are filled only when a second entry, the destination,
                // exists.
                if (relationIdTariffAreaOption.destinationEnabled && relationIdTariffAreaOption.actualData!!.size > 1) {
                    val targetZoneName: TargetZoneNameProductOption? =
                        product.options.filterIsInstance<TargetZoneNameProductOption>().firstOrNull()
                    val targetZoneId: TargetZoneIdProductOption? =
                        product.options.filterIsInstance<TargetZoneIdProductOption>().firstOrNull()
                    if (targetZoneName != null) {
                        targetZoneName.actualData = relationIdTariffAreaOption.actualData!![1].areaName
                    }
                    if (targetZoneId != null) {
                        targetZoneId.actualData = relationIdTariffAreaOption.actualData!![1].areaId
                    }
                }
            }
        }

        // Request the ticket details for the selected relation value
        val relationIdValueOption: RelationIdValueProductionOption? =
            product.options.filterIsInstance<RelationIdValueProductionOption>().firstOrNull()
        // This step runs after either path above and asks for the product's own efaId, so its
        // ticketDetail replaces any earlier one.
        if (relationIdValueOption != null) {
            val ticketDetailResponse = DefaultTicketingEfaNetworkProvider(efa).requestTicketDetails(
                product.tariff ?: "", product.efaId, dateTimeOption?.resolveDateTime() ?: DateTime()
            )
            logger.log { "setUpRelationIdProductOption ticketDetailResponsePair: $ticketDetailResponse" }
            if (ticketDetailResponse.second != null) return ticketDetailResponse.second
            ticketDetail = ticketDetailResponse.first
            if (productNumberOption != null && ticketDetail != null) {
                productNumberOption.actualData = ticketDetail.net ?: ""
            }

            val originZoneName: OriginZoneNameProductOption? =
                product.options.filterIsInstance<OriginZoneNameProductOption>().firstOrNull()
            val originZoneId: OriginZoneIdProductOption? =
                product.options.filterIsInstance<OriginZoneIdProductOption>().firstOrNull()

            if (originZoneName != null) {
                // actualDataValue must be set when this option exists, because of the !! operator.
                originZoneName.actualData = relationIdValueOption.actualDataValue!!.areaName
            }
            if (originZoneId != null) {
                originZoneId.actualData = relationIdValueOption.actualDataValue!!.areaId
            }

            // The active child is built from the parent product itself, with the relation value's
            // area id as its area number.
            product.activeChildProduct = ChildProduct(
                efaId = product.efaId,
                name = product.name,
                areaNumber = relationIdValueOption.actualDataValue?.areaId ?: ""
            )
        }

        // Without child products the price level is taken from the ticket details
        if (priceLevelOption != null && product.childProducts.isEmpty() && ticketDetail?.priceLevel != null && priceLevelOption.availablePriceLevels.isEmpty()) {
            priceLevelOption.availablePriceLevels = listOf(PriceLevel(ticketDetail.priceLevel!!))
            priceLevelOption.actualData = PriceLevel(ticketDetail.priceLevel!!)
        }

        // null means success, or that the selection is not complete enough to request anything
        // yet.
        return null
    }

    /**
     * Adds the price level and passenger count options, which depend on the blueprint's children,
     * in front of the options from createProductOptions.
     */
    override fun createDefaultProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
        isPreConfigurationInProgress: Boolean
    ): List<ProductOption> {
        val defaultProductOptions: MutableList<ProductOption> = mutableListOf()

        // Check if any child product has price levels
        val hasPriceLevels: Boolean = blueprintObject.childProducts.any { pBP -> !pBP.priceLevels.isNullOrEmpty() }

        // The price level option exists only when the blueprint JSON has a PriceLevel key, and its
        // list is empty when no child has price levels.
        if (blueprintListObject.containsKey("PriceLevel")) {

            // Create a list of available price levels
            val availablePriceLevels: List<PriceLevel> = if (hasPriceLevels) {
                // Each child contributes its last price level paired with its passenger type name.
                // distinct() drops children that give the same pair. A child with null or empty
                // priceLevels is skipped.
                blueprintObject.childProducts
                    .map { pBP -> Pair(pBP.priceLevels?.lastOrNull(), TicketManager.displayName(pBP.passengerType)) }
                    .distinct()
                    .mapNotNull { it.first?.let { level -> PriceLevel(level, it.second) } }
            } else {
                // With PriceLevel present but no child price levels, the option is still added,
                // with an empty list and no selection.
                emptyList()
            }

            // Create and add PriceLevelProductionOption with the available price levels
            defaultProductOptions.add(
                PriceLevelProductionOption(
                availablePriceLevels = availablePriceLevels,
                actualData = if(availablePriceLevels.size == 1) availablePriceLevels.firstOrNull() else null)
            )
        }

        // Check if "Persons" key exists in the parsed object
        val hasPersonsKey = blueprintListObject.containsKey("Persons")
        if (hasPersonsKey) {
            // Children with null or empty persons are skipped.
            // Duplicates are removed, and a single remaining count is preselected.
            val availablePersonsList: List<Int> = blueprintObject.childProducts.mapNotNull{ pBP -> pBP.persons?.firstOrNull()}.distinct().toList()
            val passengerCountProductOption = PassengerCountProductOption(
                availableNumberOfPassengers = availablePersonsList,
                actualData = if(availablePersonsList.size == 1) availablePersonsList.firstOrNull() else null
            )
            defaultProductOptions.add(passengerCountProductOption)
        }

        // Add options created from parsed objects to the default list
        defaultProductOptions += createProductOptions(blueprintObject, blueprintListObject, isPreConfigurationInProgress)

        return defaultProductOptions
    }

    /**
     * Builds the options for every blueprint key found, each through an OptionsParser made from
     * the blueprint's tariffDisplay, which may be null. Options are appended in a fixed order:
     * authorization, start stop, valid from, relation, zone ids and names, product number, origin
     * stop tariff authority, then ticket holder.
     */
    override fun createProductOptions(
        blueprintObject: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        isPreConfigurationInProgress: Boolean
    ): List<ProductOption> {
        val options: MutableList<ProductOption> = mutableListOf()
        val p = OptionsParser.create(blueprintObject?.tariffDisplay)

        // Check if "AuthorizationRequired" key exists
        if (blueprintListObject.containsKey("AuthorizationRequired")) {
            val requiresAuthorization: ProductOption = p.authorizationRequiredOption()
            options.add(requiresAuthorization)
        }

        // The start stop option is left out when the origin stop is marked as hidden
        val startStopOption: StartStopProductOption? = p.startStopOption(blueprintListObject)
        if (startStopOption != null) {
            // An OriginStop object can hide the start stop, and the key Hidden is checked before
            // hidden.
            if (blueprintListObject["OriginStop"] is JsonObject) {
                val originStop = blueprintListObject["OriginStop"] as JsonObject
                val hidden = originStop["Hidden"] ?: originStop["hidden"]
                // A missing hidden flag counts as not hidden, so the start stop option is added.
                if (!(hidden?.jsonPrimitive?.boolean ?: false)) {
                    options.add(startStopOption)
                }
            } else {
                // When OriginStop is absent or not an object, the start stop option is always
                // added.
                options.add(startStopOption)
            }
        }

        val validFromOption: ProductOption? = p.validFromOption(blueprintListObject, isPreConfigurationInProgress)

        if(validFromOption != null){
            options.add(validFromOption)
        }

        val relationOption: ProductOption? = p.relationOption(blueprintListObject)

        if(relationOption != null){
            options.add(relationOption)
        }

        // Missing zone options are dropped, and the rest keep the order origin id, origin name,
        // destination id, destination name.
        val destinationOption: List<ProductOption> = listOf(
            p.originZoneIdOption(blueprintListObject),
            p.originZoneNameOption(blueprintListObject),
            p.destinationZoneIdOption(blueprintListObject),
            p.destinationZoneNameOption(blueprintListObject)
        ).filterNotNull()

        options.addAll(destinationOption)

        val productNumberOption: ProductNumberOption? = p.productNumberOption(blueprintListObject)
        if(productNumberOption != null){
            options.add(productNumberOption)
        }

        val originStopTariffAuthorityAssignedIdProductOption: OriginStopTariffAuthorityAssignedIdProductOption? = p.originStopTariffAuthorityOption(blueprintListObject)
        if(originStopTariffAuthorityAssignedIdProductOption != null){
            options.add(originStopTariffAuthorityAssignedIdProductOption)
        }

        val ticketHolderOption: ProductOption? = p.ticketHolderOption(blueprintListObject)
        if(ticketHolderOption != null){
            options.add(ticketHolderOption)
        }

        return options
    }

    /**
     * Fixes the four zone options from the first relation key of the form: origin zones take its
     * first area and target zones its last. With areas [X, Y, Z], the origin is X and the target
     * is Z; a single area fills both. actualData and initialData get the same value, and any other
     * option is left to the base class.
     */
    override fun updateProductOption(
        productOption: ProductOption,
        productDataForm: ProductDataForm
    ): ProductOption? {
        return when (productOption) {
            is OriginZoneNameProductOption -> {
                productOption.copy(
                    isFixed = true,
                    actualData = productDataForm.relationKeys.firstOrNull()?.areas?.firstOrNull()?.areaName,
                    initialData = productDataForm.relationKeys.firstOrNull()?.areas?.firstOrNull()?.areaName
                )
            }
            is OriginZoneIdProductOption -> {
                productOption.copy(
                    isFixed = true,
                    actualData = productDataForm.relationKeys.firstOrNull()?.areas?.firstOrNull()?.areaId,
                    initialData = productDataForm.relationKeys.firstOrNull()?.areas?.firstOrNull()?.areaId
                )
            }
            is TargetZoneIdProductOption -> {
                productOption.copy(
                    isFixed = true,
                    actualData = productDataForm.relationKeys.firstOrNull()?.areas?.lastOrNull()?.areaId,
                    initialData = productDataForm.relationKeys.firstOrNull()?.areas?.lastOrNull()?.areaId
                )
            }
            is TargetZoneNameProductOption -> {
                productOption.copy(
                    isFixed = true,
                    actualData = productDataForm.relationKeys.firstOrNull()?.areas?.lastOrNull()?.areaName,
                    initialData = productDataForm.relationKeys.firstOrNull()?.areas?.lastOrNull()?.areaName
                )
            }

            else -> {
                super.updateProductOption(productOption, productDataForm)
            }
        }
    }

    /**
     * Maps a product data code to a product of this tariff whose efaId equals the base code.
     * Outside ticket-on-ticket tariffs, the base code is the part before the first hyphen, so
     * 1234-5 matches efaId 1234; ticket-on-ticket codes must match in full.
     */
    override fun findMatchingProduct(
        productDataForm: ProductData,
        productList: List<Product>,
        isTicketOnTicketTariff: Boolean
    ): Product? {
        val productDataFormCode: String = productDataForm.code
        val baseCode = if (isTicketOnTicketTariff) {
            productDataFormCode
        } else {
            productDataFormCode.split("-").first()
        }
        // An empty code never matches, even though splitting it would give an empty base code.
        return if (productDataFormCode.isNotEmpty()) {
            productList.firstOrNull { product -> product.efaId == baseCode && product.tariff.equals(tariffPrefix, ignoreCase = true) }
        } else {
            null
        }
    }

    /**
     * selects child with matching pricelevel from actual selection and resets relationvalue on change of chosen childproduct and unset zones
     */
    override fun selectMatchingChildProduct(product: Product) {
        // The reset below runs only when the price level option exists and the selection changes.
        val priceLevelProductionOption: PriceLevelProductionOption? =
            product.options.filterIsInstance<PriceLevelProductionOption>().firstOrNull()

        if (priceLevelProductionOption != null) {
            val selValue = priceLevelProductionOption.actualDataValue?.value

            // If the selected child already covers the chosen level, the method returns here and
            // also skips the single-child rule at the end.
            if (product.selectedChild?.priceLevels?.contains(selValue) ?: false)
                return

            val relationIdTariffAreaProductOption: RelationIdTariffAreaProductOption? =
                product.options.filterIsInstance<RelationIdTariffAreaProductOption>().firstOrNull()
            // Clearing the tariff area choice and both lists makes setUpRelationIdProductOption
            // ask for the origins again for the new child.
            relationIdTariffAreaProductOption?.let {
                it.actualData = null
                it.availableDestinationDataList = listOf()
                it.availableOriginDataList = listOf()
            }

            val newChild = mutableListOf<ChildProduct>()
            for (child in product.childProducts) {
                if (child.priceLevels.contains(priceLevelProductionOption.actualDataValue?.value)) {
                    newChild.add(child)
                }
            }
            // Unlike findMatchingOption, the first child with the level wins even when several
            // match; null if none matches.
            product.selectedChild = newChild.firstOrNull()
        }

        logger.log { "set selectedchild called" }
        // A product with exactly one child always selects it, overriding the result above,
        // including when there is no price level option.
        if (product.childProducts.size == 1) {
            product.selectedChild = product.childProducts.firstOrNull()
        }
    }

    /**
     * Prices the active child from the ticket details. When validating with a price level option,
     * the child comes from findMatchingOption; otherwise it is the current active child. The
     * active child is rebuilt only when not validating or when its efaId differs from the match.
     * Afterwards, products with more than one credit get a credit check.
     */
    override suspend fun setUpActiveChildProduct(
    product: Product, validate: Boolean, efa: Efa?, shopBackend: ShopBackend, loginParameters: LoginParameters,
    shoppingCart: ShoppingCart): TicketingError? {
        val dateTimeProductOption = product.options.filterIsInstance<DateTimeProductOption>().firstOrNull()
        val priceLevelProductOption: PriceLevelProductionOption? = product.options.filterIsInstance<PriceLevelProductionOption>().firstOrNull()
        val relationIdValueProductionOption: RelationIdValueProductionOption? = product.options.filterIsInstance<RelationIdValueProductionOption>().firstOrNull()
        val relationIdTariffAreaProductOption: RelationIdTariffAreaProductOption? = product.options.filterIsInstance<RelationIdTariffAreaProductOption>().firstOrNull()
        val productNumberProductOption: ProductNumberOption? = product.options.filterIsInstance<ProductNumberOption>().firstOrNull()

        // Without validation, or without a price level option, there is no match at this point.
        var matchingOption: ChildProduct? = if (validate && priceLevelProductOption != null) {
            findMatchingOption(product)
        } else {
            null
        }
        // A missing match is an error only for products with children; a product without children
        // falls through to its current active child.
        if (validate && matchingOption == null && priceLevelProductOption != null) {
            if(product.childProducts.isNotEmpty()) {
                return TicketingError(ErrorCode.NotValidCombination.code, "")
            }
        }

        // The active child is only rebuilt when it differs from the matching child
        if (!validate || product.activeChildProduct?.efaId != matchingOption?.efaId) {
            // Falls back to the existing active child, so that child must be set in these cases,
            // because of the !! operator below.
            if (!validate || priceLevelProductOption == null || matchingOption == null) {
                matchingOption = product.activeChildProduct
            }
            // efa must be non-null whenever a rebuild happens.
            val response = DefaultTicketingEfaNetworkProvider(efa!!).requestTicketDetails(
                product.tariff ?: "", matchingOption!!.efaId, dateTimeProductOption?.resolveDateTime() ?: DateTime()
            )
            if (response.second != null) return response.second
            val ticketDetailInfo = response.first

            if (productNumberProductOption != null && ticketDetailInfo != null) {
                productNumberProductOption.actualData = ticketDetailInfo.net ?: ""
            }

            // When validating, the area comes from the last tariff area entry, so the destination
            // wins if one is set: [A, B] gives B's areaId. Without tariff area entries it comes
            // from the relation value. Without validation, the child keeps its own areaNumber.
            val areaId = if (validate) {
                if (relationIdTariffAreaProductOption != null && !relationIdTariffAreaProductOption.actualData.isNullOrEmpty()) {
                    relationIdTariffAreaProductOption.actualData?.last()!!.areaId
                } else {
                    relationIdValueProductionOption?.actualDataValue?.areaId
                }
            } else {
                matchingOption.areaNumber
            }
            logger.logWithTag("ActiveChild") { "areaNumber: $areaId" }

            // The price comes from priceBrutto and is 0.0 when no ticket details came back.
            val modifiedChild = matchingOption.copy(
                price = Price(ticketDetailInfo?.priceBrutto ?: 0.0),
                ticketDetail = ticketDetailInfo,
                areaNumber = areaId
            )

            // The parent keeps the same ticket details as its active child.
            product.mainTicketDetail = ticketDetailInfo
            product.activeChildProduct = modifiedChild
        }

        // The credit check also runs when no rebuild happened, as long as an active child exists.
        if (product.activeChildProduct != null && product.totalCredit > 1) {
            checkAndAdjustAvailableCredit(product, efa!!, shopBackend, loginParameters, shoppingCart)
        }

        return null
    }

    /**
     * Works only when validate is true and otherwise returns null at once; efa must then be
     * non-null.
     */
    override suspend fun validateTicketCredit(
        product: Product,
        validate: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efa: Efa?,
        loginParameters: LoginParameters?
    ): TicketingError? {
        if (validate) {
            // The child is selected first, so a changed price level clears the tariff area choice
            // before the areas are requested again.
            selectMatchingChildProduct(product)
            return setUpRelationIdProductOption(product, efa!!)
        }
        return null
    }
}
