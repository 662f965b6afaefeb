/*
 * Validates and prices products of one tariff by deciding which child product of a parent applies
 * and filling the product's options from backend responses. createDefaultProductOptions builds
 * option lists from a blueprint and appends the generic ones from createProductOptions.
 * validateProduct checks permissions and then runs setUpRelationIdProductOption. That method
 * requests relations, stop zones or ticket details through DefaultTicketingEfaNetworkProvider and
 * writes the results back into the mutable options of the Product. findActiveChildProduct narrows
 * children by price class, relation or stop zone and by passenger count, and
 * setUpActiveChildProduct, findCreditedProduct and resolveProduct build on it or on copies of
 * catalogue products. Backend results come back as a pair of value and TicketingError, and a set
 * error is handed back to the caller.
 */
package ticketing.validator

import app.device.DateTime
import app.solvatix.OptionsParser
import http.PersonalizationBackend
import http.ShopBackend
import model.Efa
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import personalization.TicketEntitlement
import shop.provider.DefaultPersonalizationNetworkProvider
import shop.provider.DefaultTicketingEfaNetworkProvider
import ticketing.blueprint.DocumentType
import ticketing.blueprint.ParentProductBlueprint
import ticketing.data.LoginParameters
import ticketing.data.ProductDataForm
import ticketing.data.RelationArea
import ticketing.data.ZoneInfo
import ticketing.error.ErrorCode
import ticketing.error.ErrorKind
import ticketing.error.TicketingError
import ticketing.error.productDataFormError
import ticketing.shop.CreditMyTicket
import ticketing.shop.ShoppingCart
import ticketing.AuthorizationPermissionProductionOption
import ticketing.ChildProduct
import ticketing.DateTimeProductOption
import ticketing.EndStopProductOption
import ticketing.OriginStopTariffAuthorityAssignedIdProductOption
import ticketing.OriginZoneIdProductOption
import ticketing.OriginZoneNameProductOption
import ticketing.PassengerCountProductOption
import ticketing.PassengerInfoProductOption
import ticketing.Price
import ticketing2.PriceFormatter
import ticketing.PriceLevel
import ticketing.PriceLevelProductionOption
import ticketing.Product
import ticketing.ProductDescription
import ticketing.ProductNumberOption
import ticketing.ProductOption
import ticketing.RelationIdStopZoneProductionOption
import ticketing.RelationIdValueProductionOption
import ticketing.RelationProductOption
import ticketing.StartStopProductOption
import ticketing.TargetZoneIdProductOption
import ticketing.TargetZoneNameProductOption

/**
 * Subclass of TariffValidator; tariffPrefix returns productCode, and the product lookups below
 * compare a product's tariff with that prefix, ignoring case.
 */
class VRRTariffValidator : TariffValidator() {

    /**
     * Tariff prefix this validator answers for, exposed through tariffPrefix.
     */
    private val productCode: String = "VRR"

    /**
     * Decides whether the zones of the chosen origin stop fit the price class areaName. K and D
     * accept anything. For other classes the stops are reduced to distinct non-empty zone numbers:
     * more than two distinct numbers across several stops is rejected, and two count as two pure
     * zones. B and C reject two zones, A, A1, A2 and A3 accept them only for a listed pair, and
     * any other class rejects them. Example: zones 43, 53, 43 for A give [43, 53], a listed pair,
     * so true; for B the same input is false.
     */
    private fun checkZoneCombination(areaName: String, zoneList: List<ZoneInfo>): Boolean {
        if (listOf("K", "D").contains(areaName)) {
            return true
        } else {

            // Stops without a zone number are dropped before counting, but zoneList.size below
            // still counts them, so one numbered stop plus one unnumbered stop gives one distinct
            // number and passes.
            val withNotNullIdZones = zoneList.filter { it.zoneNumber?.isNotEmpty() == true }
            // several stops can share the same zone number
            val zoneNumberList = withNotNullIdZones.map { it.zoneNumber }.distinct()

            // zoneList.size > 1 means a single stop never fails here and is never two pure zones,
            // so one stop passes for every class.
            if (zoneList.size > 1 && zoneNumberList.size > 2) {
                return false
            }
            val usingTwoPureZones = zoneList.size > 1 && zoneNumberList.size > 1

            if (listOf("B", "C").contains(areaName)) {
                return !usingTwoPureZones
            } else if (listOf("A", "A1", "A2", "A3").contains(areaName) && usingTwoPureZones) {

                // zone pairs which can be combined
                val multiZoneCombination = arrayOf(listOf("43", "53"), listOf("23", "33"), listOf("37", "38"), listOf("35", "45"), listOf("65", "66"))
                // containsAll ignores order, so [53, 43] matches the first pair as well; the loop
                // returns on the first pair found.
                multiZoneCombination.forEach { if (zoneNumberList.containsAll(it)) return true }
                return false
            }
            // Reached by the A classes with one zone and by classes not listed above; one zone
            // passes, two zones fail.
            return !usingTwoPureZones
        }
    }

    /**
     * Returns the children of productList whose price classes contain validZone, in their original
     * order; the list is empty when none match, which findCreditedProduct treats as keeping all
     * children.
     */
    private fun filterChildrenByZone(validZone: String, productList: Product): List<ChildProduct> {

        val filteredChildren = mutableListOf<ChildProduct>()
        productList.children.forEach { prod ->
            if (prod.priceClasses.contains(validZone)) {
                filteredChildren.add(prod)
            }
        }

        return filteredChildren
    }

    /**
     * Writes derived values into the options of prodData and returns the first backend error, or
     * null. The path depends on which options exist. With price level, relation and date time it
     * requests relations and ticket details for the active child and returns. Otherwise, with a
     * relation id option, it requests details for that relation id, builds selectedChild and
     * continues into the stop zone section. The stop zone section does its work only when price
     * level, date time, stop zone and start stop options exist. Every path that gets ticket
     * details copies the ticket type id into the product number option.
     */
    private suspend fun setUpRelationIdProductOption(prodData: Product, httpHandler: Efa): TicketingError? {

        // Each option is the first instance of its type in prodData.options; a missing option
        // yields null and changes which path runs.
        val priceLevelProdOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is PriceLevelProductionOption } as PriceLevelProductionOption?
        val relationProdOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is RelationProductOption } as RelationProductOption?
        val dateTimeProdOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is DateTimeProductOption } as DateTimeProductOption?
        val productNumberProdOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is ProductNumberOption } as ProductNumberOption?
        val relationIdProdOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is RelationIdValueProductionOption } as RelationIdValueProductionOption?
        val startStopProdOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is StartStopProductOption } as StartStopProductOption?
        val originStopTariffAuthorityAssignedIdProductOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is OriginStopTariffAuthorityAssignedIdProductOption } as OriginStopTariffAuthorityAssignedIdProductOption?

        if (startStopProdOption != null && originStopTariffAuthorityAssignedIdProductOption != null) {
            // take over the tariff authority id of the selected origin stop
            val originStopDetails = startStopProdOption.selectedStop
            // isNullOrEmpty on the null-safe chain treats a missing stop and a missing id alike,
            // and either one clears stopId instead of keeping a value from an earlier stop. The !!
            // below holds because this check proved selectedStop non-null.
            if (!originStopDetails?.tariffAuthorityId.isNullOrEmpty()) {
                originStopTariffAuthorityAssignedIdProductOption.stopId = startStopProdOption.selectedStop!!.tariffAuthorityId
            } else {
                originStopTariffAuthorityAssignedIdProductOption.stopId = null
            }
        }

        // If any of these three options is missing, the product takes the relation id path. If
        // there is no relation id option either, nothing is requested here and control moves on to
        // the stop zone section.
        if (priceLevelProdOption == null || relationProdOption == null || dateTimeProdOption == null) {
            if (relationIdProdOption != null) {
                // products identified by their relation id only
                val backend = DefaultTicketingEfaNetworkProvider(httpHandler)
                // The product's tariff, or an empty string, is the first argument. The fourth
                // argument passes the selected relation id, which the other detail requests leave
                // out.
                val efaId = prodData.tariff ?: ""
                val response = backend.requestTicketDetails(efaId, prodData.id, dateTimeProdOption?.selectedDateTime
                        ?: DateTime(), relationIdProdOption.selectedRelation?.id)
                tsInstance.debug { "Ticket details for the relation id: $response" }
                // A set error is returned unchanged, and nothing below is written.
                if (response.second != null) {
                    return response.second
                }
                val ticketDetails = response.first
                if (productNumberProdOption != null && ticketDetails != null) {
                    // A missing ticket type id sets the product number to an empty string instead
                    // of keeping the old one.
                    productNumberProdOption.productNumber = ticketDetails.ticketType.id ?: ""
                }
                tsInstance.debug { "Ticket details applied for the relation id" }

                val originZoneNameOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is OriginZoneNameProductOption } as OriginZoneNameProductOption?
                val originZoneIdOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is OriginZoneIdProductOption } as OriginZoneIdProductOption?
                if (originZoneNameOption != null) {
                    // selectedRelation must be set whenever a zone option exists, or the !!
                    // throws; the zone name and id both come from the relation.
                    originZoneNameOption.zoneName = relationIdProdOption.selectedRelation!!.name
                }
                if (originZoneIdOption != null) {
                    originZoneIdOption.zoneId = relationIdProdOption.selectedRelation!!.id
                }

                // The child is built from the parent itself: efaId is the product id, the price
                // falls back to 0.0 when no details came back, and areaNumber is the relation id
                // or an empty string.
                prodData.selectedChild = ChildProduct(
                        efaId = prodData.id,
                        name = prodData.name,
                        price = Price(response.first?.price ?: 0.0),
                        ticketDetail = response.first,
                        areaNumber = relationIdProdOption.selectedRelation?.id ?: ""
                )
            }
        } else {
            // Path for products that have price level, relation and date time options.
            val priceClass = priceLevelProdOption.selectedPriceLevel?.code

            // without a price class there is nothing to calculate
            if (priceClass.isNullOrBlank()) {
                return null
            }

            // request the relations only if they are not already set for this price class
            if (!(relationProdOption.priceClass.isNotEmpty() && relationProdOption.priceClass == priceClass && relationProdOption.relations.isNotEmpty())) {
                val relationIdBackend = DefaultTicketingEfaNetworkProvider(httpHandler)
                val efaId = prodData.id
                val productType = prodData.tariff?.lowercase() ?: ""
                // Unlike the detail requests, this one takes the product id and the lower-cased
                // tariff; a null result leaves the option untouched.
                val backendResults = relationIdBackend.requestProductInstance(priceClass, efaId, productType)

                backendResults?.let {
                    relationProdOption.relations = it
                    relationProdOption.priceClass = priceClass
                    // A single relation is preselected; with several or none, the previous
                    // selection is cleared.
                    relationProdOption.selectedRelation = if (it.size == 1) it.firstOrNull() else null
                }
            }

            // When there is no unique active child, the method ends without an error, and neither
            // the details nor the zone options are updated.
            val productDetail = findActiveChildProduct(prodData).first ?: return null

            val filteredEfaProviderTicket = DefaultTicketingEfaNetworkProvider(httpHandler)
            val efaId2 = prodData.tariff ?: ""
            val productId = productDetail.productId
            val productDate = dateTimeProdOption.selectedDateTime ?: DateTime()
            // Details are requested for the child's product id, with a default-constructed
            // DateTime when no date is selected.
            val requestTicketDetailsResult = filteredEfaProviderTicket.requestTicketDetails(efaId2, productId, productDate)

            if (requestTicketDetailsResult.second != null) {
                return requestTicketDetailsResult.second
            }

            val ticketDetails = requestTicketDetailsResult.first
            if (productNumberProdOption != null && ticketDetails != null) {
                productNumberProdOption.productNumber = ticketDetails.ticketType.id ?: ""
            }
            tsInstance.debug { "Ticket details applied for the relation" }

            val originZoneNameOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is OriginZoneNameProductOption } as OriginZoneNameProductOption?
            val originZoneIdOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is OriginZoneIdProductOption } as OriginZoneIdProductOption?
            if (originZoneNameOption != null) {
                // Zone name and id follow the selected relation and become null when none is
                // selected.
                originZoneNameOption.zoneName = relationProdOption.selectedRelation?.zoneName
            }
            if (originZoneIdOption != null) {
                originZoneIdOption.zoneId = relationProdOption.selectedRelation?.zoneId
            }
            return null
        }

        // Stop zone section, reached only after the first branch above.
        val relationIdStopZoneOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is RelationIdStopZoneProductionOption } as RelationIdStopZoneProductionOption?
        if (dateTimeProdOption == null || priceLevelProdOption == null || relationIdStopZoneOption == null || startStopProdOption == null) {
            // Without the full stop zone setup, a product with a price level still gets its
            // activeChild set. An error from findActiveChildProduct takes precedence, and a
            // missing child without an error is reported as NotValidCombination.
            if (priceLevelProdOption != null) {
                val activeChild = findActiveChildProduct(prodData)
                if (activeChild.second != null) {
                    return activeChild.second
                }
                if (activeChild.first == null) {
                    return TicketingError(ErrorCode.NotValidCombination.code, "")
                }
                prodData.activeChild = activeChild.first
            }
            return null
        }

        // dateTime gets a default so that it can be compared with the cached value and sent in the
        // request.
        val priceClass = priceLevelProdOption.selectedPriceLevel?.code
        val stopId = startStopProdOption.selectedStop?.id
        val dateTime = dateTimeProdOption.selectedDateTime ?: DateTime()

        // A missing price class or stop leaves the options as they are and reports no error.
        if (priceClass.isNullOrBlank() || stopId.isNullOrBlank()) {
            return null
        }

        // the zones have already been requested for this selection
        if (relationIdStopZoneOption.priceClass == priceClass && relationIdStopZoneOption.stopId == stopId
                && relationIdStopZoneOption.dateTime == dateTime && relationIdStopZoneOption.zones.isNotEmpty()) {
            return null
        }

        val zoneBackend = DefaultTicketingEfaNetworkProvider(httpHandler)
        val zoneResult = zoneBackend.requestStopZone(priceClass, stopId, dateTime)
        if (zoneResult.second != null) {
            return zoneResult.second
        }

        val zones = zoneResult.first
        val activeChildResult = if (zones != null) {
            // Only zones whose tariff equals the product's tariff, ignoring case, are considered.
            val matchingZones = zones.filter { it.tariff.equals(prodData.tariff, ignoreCase = true) }
            val isValidCombination = checkZoneCombination(priceClass, matchingZones)
            // With no matching zones the stop is reported as NotValidStop before the combination
            // result is used.
            if (matchingZones.isEmpty()) {
                return TicketingError(ErrorCode.NotValidStop.code, "")
            }
            // An invalid combination clears selectedZone but leaves the stored zones and cache key
            // unchanged.
            if (!isValidCombination) {
                relationIdStopZoneOption.selectedZone = null
                return TicketingError(ErrorCode.NotDirectlyPurchasableProduct.code, "")
            }
            // The zones and selectedZone are stored before findActiveChildProduct runs, because
            // that call narrows the children by selectedZone.priceLevelKey; storing them
            // afterwards would filter on the previous zone.
            relationIdStopZoneOption.zones = matchingZones
            // The first matching zone becomes the selected zone.
            relationIdStopZoneOption.selectedZone = matchingZones.first()
            findActiveChildProduct(prodData)
        } else {
            // Without a zone list no child is chosen, and the details below are requested for the
            // parent's id.
            null
        }

        if (activeChildResult?.second != null) {
            return activeChildResult.second
        }

        val ticketBackend = DefaultTicketingEfaNetworkProvider(httpHandler)
        // The child's product id is used when a child was found, otherwise the parent's id.
        val response = ticketBackend.requestTicketDetails(prodData.tariff ?: "", activeChildResult?.first?.productId
                ?: prodData.id, dateTimeProdOption.selectedDateTime ?: DateTime())
        if (response.second != null) {
            return response.second
        }
        // The cache key is stored once the ticket details succeed, so the check above skips only
        // a selection that was resolved; a failed one is requested again.
        relationIdStopZoneOption.priceClass = priceClass
        relationIdStopZoneOption.stopId = stopId
        relationIdStopZoneOption.dateTime = dateTime

        val ticketDetails = response.first
        if (productNumberProdOption != null && ticketDetails != null) {
            productNumberProdOption.productNumber = ticketDetails.ticketType.id ?: ""
        }
        tsInstance.debug { "Ticket details applied for the stop zone" }

        val originZoneNameOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is OriginZoneNameProductOption } as OriginZoneNameProductOption?
        val originZoneIdOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is OriginZoneIdProductOption } as OriginZoneIdProductOption?
        if (originZoneNameOption != null) {
            // Both options rely on selectedZone being set, which holds after a non-null zone list;
            // the !! throws otherwise.
            originZoneNameOption.zoneName = relationIdStopZoneOption.selectedZone!!.id
        }
        if (originZoneIdOption != null) {
            originZoneIdOption.zoneId = relationIdStopZoneOption.selectedZone!!.id
        }
        return null
    }

    /**
     * Before delegating to the base credit check, the child of a product whose ticket type id is
     * one of three listed ids gets the parent's name as its productName. selectedChild and its
     * ticketDetails must be set, or the !! throws.
     */
    override suspend fun checkAndAdjustAvailableCredit(prodData: Product, httpHandler: Efa, httpHandler2: ShopBackend, userLoginData: LoginParameters?, cartInstance: ShoppingCart): TicketingError? {

        val selectedChild = prodData.selectedChild!!
        val ticketDetails = selectedChild.ticketDetails!!
        val selectedChildDocType = ticketDetails.ticketType.id

        val isSchuelerTicket = listOf("110574", "110578", "110572").contains(selectedChildDocType)

        if (isSchuelerTicket) {
            prodData.selectedChild!!.productName = prodData.name
        }

        // The base result is returned unchanged.
        val result = super.checkAndAdjustAvailableCredit(prodData, httpHandler, httpHandler2, userLoginData, cartInstance)
        return result
    }

    /**
     * Only the product with id "9384" uses the entitlement check below, and every other product
     * goes to the base implementation. Without an authorization option there is nothing to check
     * and no error. When that option exists, httpHandlerPers must be non-null.
     */
    override suspend fun checkPermission(prodData: Product, userLoginData: LoginParameters, httpHandlerPers: PersonalizationBackend?): TicketingError? {

        val isSchoolTicketFromPersonalizationFlow = prodData.id == "9384"

        if (!isSchoolTicketFromPersonalizationFlow) {
            return super.checkPermission(prodData, userLoginData, httpHandlerPers)
        }

        val authPermOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is AuthorizationPermissionProductionOption } as AuthorizationPermissionProductionOption?
                ?: return null

        val token = userLoginData.accessToken
        val provider = DefaultPersonalizationNetworkProvider(httpHandlerPers!!)
        // Entitlements are requested with the user's access token and a flag of true.
        val boughtTickets = provider.requestTicketEntitlements(token, true)

        // Remove refused and locked tickets from API response
        val removeRefusedAndLockedTickets = boughtTickets.filter { !listOf(TicketEntitlement.Status.Refused, TicketEntitlement.Status.Locked).contains(it.status) }

        // When the option holds no data yet, a matching entitlement is picked and stored, and
        // finding none still returns null. When the option already holds data, only an empty
        // remaining list is an error.
        if (authPermOption.actualData == null) {

            tsInstance.info("CheckPermission") { "Ticket entitlements: $removeRefusedAndLockedTickets" }

            val tripWithDateTimeDocumentType = authPermOption.documentTypes

            // Without a known document type every entitlement is relevant
            val relevantTickets =
                if (tripWithDateTimeDocumentType.isNullOrEmpty() || tripWithDateTimeDocumentType.first().type == DocumentType.UserType.Unknown) {
                    removeRefusedAndLockedTickets
                } else {
                    // A ticket is relevant when its documentText equals the enum name of any
                    // document type in the option; with no types, or an Unknown first type, all
                    // remaining tickets qualify.
                    removeRefusedAndLockedTickets.filter { ticket -> tripWithDateTimeDocumentType.any { docType -> docType.type.name == ticket.documentText } }
                }

            if (relevantTickets.isNotEmpty()) {
                // The first relevant ticket is taken, in the order the backend returned them.
                authPermOption.entitlement = relevantTickets.first()
                return null
            }

        } else if (removeRefusedAndLockedTickets.isEmpty()) {
            // Scheduled tariff case
            authPermOption.entitlement = null
            return TicketingError(ErrorCode.TicketEntitlementMissingAtSelectedDateTime.code, "")
        }

        // Reached when no entitlement matched for an option without data, or when an option with
        // data still has entitlements; both report no error.
        return null
    }

    /**
     * Builds the option list for a parent blueprint. Price level, passenger count and
     * authorization options come first, each only when the blueprint's keys and children call for
     * it, followed by the options from createProductOptions.
     */
    override fun createDefaultProductOptions(blueprintObject: ParentProductBlueprint, blueprintListObject: JsonObject, forDynPropInitialValues: Boolean): List<ProductOption> {
        val prodOptions = mutableListOf<ProductOption>()

        // Is a price class set for any child?
        val priceLevelFound = blueprintObject.children.any { !it.priceClasses.isNullOrEmpty() }

        val authorizationRequiredAvailable = blueprintListObject.containsKey("AuthorizationRequired")
        val priceLevelAvailable = blueprintListObject.containsKey("PriceLevel")

        // A price level option is created when some child has price classes and the list names
        // PriceLevel, or names AuthorizationRequired, or lacks PriceLevel while the blueprint has
        // price info.
        if ((priceLevelAvailable && priceLevelFound) || (priceLevelFound && authorizationRequiredAvailable) ||
                (!blueprintListObject.containsKey("PriceLevel") && priceLevelFound && blueprintObject.priceInfo != null)) {
            val priceClasses = mutableListOf<Pair<String?, String?>>()
            blueprintObject.children.forEach {
                // Each child must carry exactly one price class here. single() throws for an empty
                // or longer list, and a child without price classes gives a null code that fails
                // at the !! below.
                priceClasses.add(Pair(it.priceClasses?.single(), PriceFormatter.format(it.price)))
            }

            // Group child products with the same price class and price text
            val distinctDetails = priceClasses.distinct()

            // Example: children (B, p1), (B, p1) and (C, p2) collapse to two levels, B and C; the
            // same class with two different price texts would give two levels with the same code.
            val priceClassList = mutableListOf<PriceLevel>()
            distinctDetails.forEach { distinctPriceClass ->
                val priceClassCode = distinctPriceClass.first!!
                val priceUpperValue = distinctPriceClass.second
                priceClassList.add(PriceLevel(priceClassCode, priceUpperValue ?: ""))
            }

            // A level is preselected only when there is exactly one.
            prodOptions.add(PriceLevelProductionOption(
                    availablePriceLevels = priceClassList,
                    actualData = if (priceClassList.size == 1) priceClassList.firstOrNull() else null))
        }

        // select number of passengers
        if (blueprintListObject.containsKey("Persons")) {
            // Each child with persons contributes the first entry of its list. Example: first
            // entries 2, 1, 2 give [1, 2] with nothing preselected; 1, 1 give [1] with 1
            // preselected.
            val prodBlueprintChildList = blueprintObject.children.filter { !it.persons.isNullOrEmpty() }

            val sortedChildrenPersonsCount = mutableListOf<Int>()
            prodBlueprintChildList.forEach {
                val firstEl = it.persons?.first()
                if (firstEl != null) {
                    sortedChildrenPersonsCount.add(firstEl)
                }
            }

            val uniqueCountValues = sortedChildrenPersonsCount.distinct().sorted()
            // a single value is preselected
            val selectedValue = if (uniqueCountValues.size == 1) {
                uniqueCountValues.firstOrNull()
            } else null

            prodOptions.add(PassengerCountProductOption(actualData = selectedValue, availableNumberOfPassengers = uniqueCountValues))
        }

        if (authorizationRequiredAvailable) {
            // The authorization option starts without data, which checkPermission treats as the
            // case of picking an entitlement.
            prodOptions.add(AuthorizationPermissionProductionOption(actualData = null))
        }

        // Generic options follow the tariff-specific ones, so the list always has the same order.
        prodOptions.addAll(createProductOptions(blueprintObject, blueprintListObject, forDynPropInitialValues))

        return prodOptions
    }

    /**
     * Asks the option factory created for the blueprint's tariff for each optional option and adds
     * every non-null one in a fixed order: origin stop, valid from, relation, origin zone id,
     * origin zone name, product number, tariff authority id, ticket holder. With a null
     * prodTariffData the factory is created with a null tariff.
     */
    override fun createProductOptions(prodTariffData: ParentProductBlueprint?, blueprintListObject: JsonObject, forDynPropInitialValues: Boolean): List<ProductOption> {

        val prodOptions = mutableListOf<ProductOption>()

        val prodOptionFactory = OptionsParser.create(prodTariffData?.tariff)

        val originStopProdOptionAvailable = prodOptionFactory.originStopOption(blueprintListObject)
        if (originStopProdOptionAvailable != null) {

            // the origin stop option is left out if the blueprint marks it as hidden
            val originStopHiddenFromBlueprint = blueprintListObject["OriginStop"] as? JsonObject
            if (originStopHiddenFromBlueprint != null) {

                // Both spellings of the key are read, the capitalised one first.
                val displayOptionForTariffValue = originStopHiddenFromBlueprint["Hidden"] ?: originStopHiddenFromBlueprint["hidden"]

                // A missing flag shows the option; jsonPrimitive and boolean throw when the value
                // is not a boolean primitive.
                val optionNotAvailable = displayOptionForTariffValue?.jsonPrimitive?.boolean ?: false

                if (optionNotAvailable.not()) {
                    prodOptions.add(originStopProdOptionAvailable)
                }
            }
            else {
                // An OriginStop entry that is absent or not a JSON object keeps the option.
                prodOptions.add(originStopProdOptionAvailable)
            }
        }

        val dateTimeProdOptionAvailable = prodOptionFactory.validFromOption(blueprintListObject, forDynPropInitialValues)
        if (dateTimeProdOptionAvailable != null) {
            prodOptions.add(dateTimeProdOptionAvailable)
        }

        val overlappingPassengerProdOptionAvailable = prodOptionFactory.relationOption(blueprintListObject)
        if (overlappingPassengerProdOptionAvailable != null) {
            prodOptions.add(overlappingPassengerProdOptionAvailable)
        }

        val originZoneIdProdOptionAvailable = prodOptionFactory.originZoneIdOption(blueprintListObject)
        if (originZoneIdProdOptionAvailable != null) {
            prodOptions.add(originZoneIdProdOptionAvailable)
        }

        val originZoneNameProdOptionAvailable = prodOptionFactory.originZoneNameOption(blueprintListObject)
        if (originZoneNameProdOptionAvailable != null) {
            prodOptions.add(originZoneNameProdOptionAvailable)
        }

        val productNumberOptionAvailable = prodOptionFactory.productNumberOption(blueprintListObject)
        if (productNumberOptionAvailable != null) {
            prodOptions.add(productNumberOptionAvailable)
        }

        val originStopTariffAuthorityOptionAvailable = prodOptionFactory.originStopTariffAuthorityOption(blueprintListObject)
        if (originStopTariffAuthorityOptionAvailable != null) {
            prodOptions.add(originStopTariffAuthorityOptionAvailable)
        }

        val passengerInfoOptionAvailable = prodOptionFactory.ticketHolderOption(blueprintListObject)
        if (passengerInfoOptionAvailable != null) {
            prodOptions.add(passengerInfoOptionAvailable)
        }

        return prodOptions
    }

    /**
     * Narrows product.children to the one child that fits the selected options, or returns null
     * with an error chosen by option kind. A stop zone option takes precedence over a relation
     * option, and with neither the first child is taken. A passenger count option then keeps only
     * children with the selected count. Example: price class B, two children holding B and the
     * zone key, one for 1 and one for 2 persons, and 2 selected give the second child.
     */
    override fun findActiveChildProduct(product: Product): Pair<ChildProduct?, TicketingError?> {

        val priceLevelOption = sequence { yieldAll(product.options) }.firstOrNull { it is PriceLevelProductionOption } as PriceLevelProductionOption?
        val relationOption = sequence { yieldAll(product.options) }.firstOrNull { it is RelationProductOption } as RelationProductOption?
        val relationIdStopZoneOption = sequence { yieldAll(product.options) }.firstOrNull { it is RelationIdStopZoneProductionOption } as RelationIdStopZoneProductionOption?
        val passengerCountOption = sequence { yieldAll(product.options) }.firstOrNull { it is PassengerCountProductOption } as PassengerCountProductOption?

        var activeChildProducts = mutableListOf<ChildProduct>()

        // children matching the selected price class
        val filteredChildrenFromPriceClass = mutableListOf<ChildProduct>()
        // Kept for the final fallback below.
        product.children.forEach { middle ->
            if (middle.priceClasses.contains(priceLevelOption?.selectedPriceLevel?.code)) {
                filteredChildrenFromPriceClass.add(middle)
            }
        }

        tsInstance.info("getActiveChildProductFromPriceLevel") { "Children matching the price class: $filteredChildrenFromPriceClass" }

        if (relationIdStopZoneOption != null) {
            tsInstance.info("getActiveChildProductFromPriceLevel") { "Filtering by the stop zone" }

            val valueText = priceLevelOption?.selectedPriceLevel?.code

            val activeChildAboScheinList = mutableListOf<ChildProduct>()
            // Class K is matched on price class alone; other classes are further narrowed by the
            // selected zone's priceLevelKey.
            if (valueText == "K") {
                product.children.forEach { middle ->
                    if (middle.priceClasses.contains(priceLevelOption?.selectedPriceLevel?.code)) {
                        activeChildAboScheinList.add(middle)
                    }
                }

                activeChildProducts.addAll(activeChildAboScheinList)

            } else {
                product.children.forEach { middle ->
                    if (middle.priceClasses.contains(priceLevelOption?.selectedPriceLevel?.code)) {
                        activeChildAboScheinList.add(middle)
                    }
                }

                val filteredChildrenByStopZone = mutableListOf<ChildProduct>()
                activeChildAboScheinList.forEach { middle ->
                    if (middle.priceClasses.contains(relationIdStopZoneOption.selectedZone?.priceLevelKey)) {
                        filteredChildrenByStopZone.add(middle)
                    }
                }

                activeChildProducts.addAll(filteredChildrenByStopZone)

                // fall back to the price class matches
                if (activeChildProducts.isEmpty() && product.children.size > 1) {
                    activeChildProducts.addAll(activeChildAboScheinList)
                }
            }
        }
        else if (relationOption != null) {
            tsInstance.info("getActiveChildProductFromPriceLevel") { "Filtering by the relation" }

            val relationList = mutableListOf<ChildProduct>()
            product.children.forEach { prod ->
                if (prod.priceClasses.contains(relationOption.selectedRelation?.priceLevelKey)) {
                    relationList.add(prod)
                }
            }
            activeChildProducts.addAll(relationList)

        } else if (product.children.isNotEmpty()) {
            tsInstance.info("getActiveChildProductFromPriceLevel") { "Using the first child product" }

            // With no zone or relation option the first child is taken without checking its price
            // class.
            activeChildProducts.add(product.children.first())
        }

        if (passengerCountOption != null) {
            // With no person count selected yet, no child and no error are returned, so callers
            // see an unfinished selection rather than a failure.
            if (passengerCountOption.selectedPersonCount == null) {
                return Pair(null, null)
            }

            tsInstance.info("getActiveChildProductFromPriceLevel") { "Filtering by the passenger count" }

            val childrenFilteredByPassengerCount = mutableListOf<ChildProduct>()
            activeChildProducts.forEach { child ->
                if (child.passengerCount == passengerCountOption.selectedPersonCount) {
                    childrenFilteredByPassengerCount.add(child)
                }
            }
            // Replaces the list, so children that do not match the count are gone even if that
            // leaves nothing.
            activeChildProducts = childrenFilteredByPassengerCount.toMutableList()
        }

        // nothing left: use the children matching the price class
        if (activeChildProducts.isEmpty() && product.children.size > 1) {
            tsInstance.info("getActiveChildProductFromPriceLevel") { "No child left, using the price class matches" }
            // This fallback runs after the passenger filter, so the children added here are not
            // checked against the passenger count.
            activeChildProducts.addAll(filteredChildrenFromPriceClass)
        }

        var error: TicketingError? = null

        // select the correct error message
        if (relationIdStopZoneOption != null) {
            // The error kind follows the option that drove the filter; with neither option the
            // error stays null.
            error = TicketingError(ErrorCode.StopIsNotMatchingThePriceLevel.code, "")
        } else if (relationOption != null) {
            error = TicketingError(ErrorCode.AreaIsNotMatchingThePriceLevel.code, "")
        }

        // exactly one child has to be left
        if (activeChildProducts.size > 1 || activeChildProducts.isEmpty()) {
            // Zero and several remaining children both count as not found. Example: two B children
            // with different zone keys and no selected zone both come back through the zone
            // fallback, so without a passenger option the error is returned.
            tsInstance.info("getActiveChildProductFromPriceLevel") { "Active child product not found" }

            return Pair(null, error)
        }
        tsInstance.info("getActiveChildProductFromPriceLevel") { "Active child product found" }
        return Pair(activeChildProducts.firstOrNull(), null)

    }

    /**
     * Returns the first product whose id occurs in the form's efaId and whose tariff equals the
     * tariff prefix ignoring case; returns null when efaId is empty or nothing matches.
     */
    override fun findMatchingProduct(productDataForm: ProductDataForm, productList: List<Product>, isCredit: Boolean): Product? {

        var productDetails: Product? = null
        if (productDataForm.efaId.isEmpty()) {
            return null
        } else  {
            for (dp in productList) {
                if (productDataForm.efaId.contains(dp.id) && dp.tariff.equals(getTariffPrefix(), true)) {
                    productDetails = dp
                    break
                }
            }
        }

        return productDetails
    }

    override val tariffPrefix: String
        get() = productCode

    /**
     * Chooses the child product and refreshes its ticket details, price and relation id; a data
     * form product without children skips that part. Outside data forms an existing selectedChild
     * is reused, otherwise findActiveChildProduct decides. The credit check runs afterwards for
     * any product with a selected child and a quantity above one. httpHandler must be non-null
     * when details are requested or the credit check runs.
     */
    override suspend fun setUpActiveChildProduct(prodData: Product, prodIsDataForm: Boolean, httpHandler: Efa?, httpHandler2: ShopBackend, cartModel: LoginParameters, cartInstance: ShoppingCart): TicketingError? {

        // a data form product without children skips the child set up
        if (!(prodIsDataForm && prodData.children.isEmpty())) {

            val relationProdOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is RelationProductOption } as RelationProductOption?
            val dateTimeProdOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is DateTimeProductOption } as DateTimeProductOption?
            val relationIdStopZoneOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is RelationIdStopZoneProductionOption } as RelationIdStopZoneProductionOption?
            val productNumberProdOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is ProductNumberOption } as ProductNumberOption?
            val relationIdProdOption = sequence { yieldAll(prodData.options) }.firstOrNull { it is RelationIdValueProductionOption } as RelationIdValueProductionOption?

            var activeChildResult: Pair<ChildProduct?, TicketingError?>? = null
            // The active child is computed only for data form products or when no child has been
            // selected yet.
            if (prodIsDataForm || prodData.selectedChild == null) {
                activeChildResult = findActiveChildProduct(prodData)
            }
            if (activeChildResult?.second != null) {
                return activeChildResult.second
            }
            // Data forms must yield a child; an interactive product may continue with its existing
            // selection.
            if (prodIsDataForm && activeChildResult?.first == null) {
                return TicketingError(ErrorCode.NotValidCombination.code, "")
            }

            tsInstance.debug { "Active child product result: $activeChildResult" }

            val selectedChild = if (!prodIsDataForm && prodData.selectedChild != null) {
                prodData.selectedChild
            } else {
                activeChildResult?.first
            }

            // Relation id order: the existing child's relationId outside data forms, then the
            // selected stop zone id, then the relation option's relationId (empty if unset) when
            // there is no relation id option, otherwise the relation id option's selection.
            var relationId: String? = if (!prodIsDataForm && !selectedChild?.relationId.isNullOrEmpty()) {
                selectedChild?.relationId
            } else if (relationIdStopZoneOption != null) {
                relationIdStopZoneOption.selectedZone?.id
            } else if (relationIdProdOption == null) {
                relationProdOption?.selectedRelation?.relationId ?: ""
            } else {
                relationIdProdOption.selectedRelation?.id
            }

            val tariff = prodData.tariff!!.lowercase()
            // For tariff vrr in any case and a child whose price classes include K, the relation
            // id is replaced by a fixed id; selectedChild must be set here.
            if (tariff == "vrr") {
                if (selectedChild!!.priceClasses.contains("K")) {
                    tsInstance.debug { "Relation id 140010 used for price class K" }
                    relationId = "140010"
                }
            }

            tsInstance.debug { "Relation id: $relationId" }

            // the ticket details are requested again only if the child or the relation changed
            val detailsUnchanged = prodIsDataForm
                    && prodData.selectedChild?.productId.equals(activeChildResult?.first?.productId)
                    && selectedChild?.relationId.equals(relationId)

            if (!detailsUnchanged) {
                val backend = DefaultTicketingEfaNetworkProvider(httpHandler!!)
                val efaId = prodData.tariff ?: ""
                val productId = selectedChild!!.productId
                val productDate = dateTimeProdOption?.selectedDateTime ?: DateTime()
                val response = backend.requestTicketDetails(efaId, productId, productDate)

                if (response.second != null) {
                    return response.second
                }

                val ticketDetails = response.first
                tsInstance.debug { "Product number option: $productNumberProdOption" }
                if (productNumberProdOption != null && ticketDetails != null) {
                    val productNumber = ticketDetails.ticketType.id
                    tsInstance.debug { "Product number: $productNumber" }
                    productNumberProdOption.productNumber = productNumber ?: ""
                }

                val price = response.first?.price ?: 0.0
                // The child is copied with the new price (0.0 without details), the details and
                // the relation id as areaNumber, then stored together with the details on the
                // product.
                val updatedChild = selectedChild.copy(
                        price = Price(price),
                        ticketDetail = response.first,
                        areaNumber = relationId
                )
                prodData.ticketDetails = response.first
                prodData.selectedChild = updatedChild
            }

            // fixed time products take the date of the ticket details
            if (dateTimeProdOption != null && dateTimeProdOption.type == DateTimeProductOption.DateTimeOptionType.FIXED_TIME && prodData.ticketDetails != null) {
                if (prodData.ticketDetails!!.validFrom != null) {
                    dateTimeProdOption.fixedDateTime = prodData.ticketDetails!!.validFrom!!
                }
            }
        }

        // The credit check needs a selected child and runs only when more than one unit is
        // ordered.
        if (prodData.selectedChild != null && prodData.quantity > 1) {
            checkAndAdjustAvailableCredit(prodData, httpHandler!!, httpHandler2, cartModel, cartInstance)
        }

        return null
    }

    /**
     * Checks permission only when login data is given and stops at its error. Without price
     * calculation that is all. Otherwise selectMatchingChildProduct runs before
     * setUpRelationIdProductOption, and httpHandler must be non-null.
     */
    override suspend fun validateProduct(prodData: Product, calculatePrice: Boolean, httpHandlerPers: PersonalizationBackend?, httpHandler: Efa?, userLoginData: LoginParameters?): TicketingError? {

        if (userLoginData != null) {
            val permissionError = checkPermission(prodData, userLoginData, httpHandlerPers)
            if (permissionError != null) {
                return permissionError
            }
        }

        if (!calculatePrice) {
            return null
        }

        selectMatchingChildProduct(prodData)
        return setUpRelationIdProductOption(prodData, httpHandler!!)
    }

    /**
     * Builds a copy of the catalogue product for a ticket being credited. The product is found by
     * productCode with a matching tariff, or else by efaId alone. Its supported options are
     * copied, with the price level fixed to the ticket's class, and other option types are
     * dropped. Children are filtered by the ticket's class, and all of them are kept when none
     * match.
     */
    override fun findCreditedProduct(creditTicket: CreditMyTicket, originalProductList: List<Product>): Pair<Product?, TicketingError?> {
        if (creditTicket.efaId.isEmpty()) {
            return Pair(null, TicketingError.productDataFormError(ErrorKind.NotValidEfaId.code, "Efa id is not valid"))
        }

        // search by the product code first, then by the efa id
        var prodCopy: Product? = null
        for (prod in originalProductList) {
            if (prod.id == creditTicket.productCode && prod.tariff.equals(getTariffPrefix(), true)) {
                prodCopy = prod
                break
            }
        }

        if (prodCopy == null) {
            for (prod in originalProductList) {
                if (prod.id == creditTicket.efaId) {
                    prodCopy = prod
                    break
                }
            }
        }

        if (prodCopy == null) {
            return Pair(null, TicketingError.productDataFormError(ErrorKind.NoMatchingProduct.code, "There isn't a matching product"))
        }

        val prodProductOptions = ArrayList<ProductOption>()
        for (option in prodCopy.options) {
            val copiedOption: ProductOption = when (option) {
                is DateTimeProductOption -> option.copy()
                is PriceLevelProductionOption -> {
                    // Example: price class A2 gives actualData and initialData A, while the
                    // available levels list holds A2.
                    var zoneScheme = PriceLevel(creditTicket.priceClass)

                    // A1, A2 and A3 are credited as A
                    if (listOf("A1", "A2", "A3").contains(creditTicket.priceClass)) {
                        zoneScheme = PriceLevel("A")
                    }

                    option.copy(
                            isFixed = true,
                            availablePriceLevels = listOf(PriceLevel(creditTicket.priceClass)),
                            actualData = zoneScheme,
                            initialData = zoneScheme
                    )
                }
                is RelationIdStopZoneProductionOption -> option.copy()
                is RelationIdValueProductionOption -> option.copy(availableDataList = option.availableDataList.toList())
                is StartStopProductOption -> option.copy()
                is PassengerInfoProductOption -> option.copy()
                is ProductNumberOption -> option.copy()
                is OriginStopTariffAuthorityAssignedIdProductOption -> option.copy()
                else -> continue
            }
            // Option types not listed above are skipped by continue and never reach the new list.
            prodProductOptions.add(copiedOption)
        }

        val docTypeEntries = creditTicket.priceClass
        // A1, A2 and A3 are folded to A, so children filed under A are found.
        val documentType: String = if (listOf("A1", "A2", "A3").contains(docTypeEntries)) {
            "A"
        } else {
            docTypeEntries
        }

        val filtered = filterChildrenByZone(documentType, prodCopy)
        // if nothing matches keep all children
        val handlerFilteredList = if (filtered.isEmpty()) {
            prodCopy.children
        } else {
            filtered
        }

        // The copy carries only the copied options and empties both custom option lists.
        prodCopy = prodCopy.copy(
                configurableOptions = prodProductOptions,
                customRequiredOptions = emptyList(),
                customOptionalOptions = emptyList(),
                childProducts = handlerFilteredList
        )

        return Pair(prodCopy, null)
    }

    /**
     * Builds a product from a filled data form. It finds the first catalogue product whose id
     * occurs in the form's efaId with this tariff, rejects a mismatched area restriction and
     * validates the form against the options. Each supported option is then copied with the form's
     * values, mostly fixed or hidden. A selected child is built from the form's efaId, price
     * class, price, relation id and passenger count. Any failure returns null with an error.
     */
    override suspend fun resolveProduct(productDataForm: ProductDataForm, productList: List<Product>, productDescription: Map<String, ProductDescription>, httpHandler: Efa?): Pair<Product?, TicketingError?> {
        var errorForProductMatching: TicketingError? = null
        if (productDataForm.efaId.isEmpty()) {
            errorForProductMatching = TicketingError.productDataFormError(ErrorKind.NotValidEfaId.code, "Efa id is not valid")
            return Pair(null, errorForProductMatching)
        }

        var productResolvedCopy: Product? = null
        for (dp in productList) {
            if (productDataForm.efaId.contains(dp.id) && dp.tariff.equals(getTariffPrefix(), true)) {
                productResolvedCopy = dp
                break
            }
        }

        if (productResolvedCopy == null) {
            errorForProductMatching = TicketingError.productDataFormError(ErrorKind.NoMatchingProduct.code, "There isn't a matching product")
            return Pair(null, errorForProductMatching)
        }

        // the area restriction of the product has to match the data form
        if ((productResolvedCopy.areaRestriction != null) && !(productResolvedCopy.areaRestriction.equals(productDataForm.areaRestriction, true))) {
            errorForProductMatching = TicketingError.productDataFormError(ErrorKind.AreaRestrictionNotMet.code, "The area restriction of the data form does not match the product's restriction")
            return Pair(null, errorForProductMatching)
        }

        val updatedBuilderOptions = ArrayList<ProductOption>()
        val options = productResolvedCopy.options

        // The whole form is checked against the option set before the options are checked one by
        // one.
        val consistencyError = validateProductDataForm(productDataForm, options)
        if (consistencyError != null) {
            return Pair(null, consistencyError)
        }

        for (option in options) {

            // The first option that the form cannot satisfy stops resolution with its error.
            val isAvailable = validateProductOption(option, productDataForm)
            if (!isAvailable.first) {
                return Pair(null, isAvailable.second)
            }

            // fill the options with the values of the data form
            val updatedOption: ProductOption = when (option) {
                is DateTimeProductOption -> {
                    // All date fields are pinned to the form's date and the option is hidden, so
                    // the date cannot be changed.
                    val currentTime = productDataForm.dateTime
                    option.copy(
                            type = option.type,
                            isVisible = false,
                            initialData = currentTime,
                            earliestDate = currentTime,
                            latestDate = currentTime,
                            actualData = currentTime
                    )
                }
                is PriceLevelProductionOption -> {
                    val priceLevel = PriceLevel(productDataForm.priceClass)
                    option.copy(
                            isFixed = true,
                            availablePriceLevels = listOf(PriceLevel(productDataForm.priceClass)),
                            actualData = priceLevel,
                            initialData = priceLevel
                    )
                }
                is RelationIdValueProductionOption -> {
                    // Only the first area is used; with no areas, both id and name are empty
                    // strings.
                    val relationKeyId = productDataForm.areas.firstOrNull()?.id ?: ""
                    val relationKeyName = productDataForm.areas.firstOrNull()?.name ?: ""
                    val relationKey = RelationArea(relationKeyId, relationKeyName)
                    option.copy(
                            isFixed = true,
                            initialData = relationKey,
                            actualData = relationKey,
                            availableDataList = listOf(relationKey)
                    )
                }
                is StartStopProductOption -> {
                    val originStop = productDataForm.originStop
                    option.copy(
                            isVisible = false,
                            initialData = productDataForm.originStop,
                            actualData = originStop
                    )
                }
                is EndStopProductOption -> {
                    option.copy(
                            isVisible = false,
                            initialData = productDataForm.destinationStop,
                            actualData = productDataForm.destinationStop
                    )
                }
                is OriginZoneNameProductOption -> {
                    option.copy(
                            isFixed = true,
                            initialData = productDataForm.originZone,
                            actualData = productDataForm.originZone
                    )
                }
                is TargetZoneNameProductOption -> {
                    option.copy(
                            isFixed = true,
                            initialData = productDataForm.originZone,
                            actualData = productDataForm.originZone
                    )
                }
                is TargetZoneIdProductOption -> {
                    option.copy(
                            isFixed = true,
                            initialData = productDataForm.originZone,
                            actualData = productDataForm.originZone
                    )
                }
                is ProductNumberOption -> {
                    option.copy(
                            isFixed = true,
                            initialData = productDataForm.productNumber,
                            actualData = productDataForm.productNumber
                    )
                }
                is OriginStopTariffAuthorityAssignedIdProductOption -> {
                    // Taken from the form's origin stop; it is null when the stop or its id is
                    // missing.
                    val stopTariffAuthorityAssignedId = productDataForm.originStop?.tariffAuthorityId
                    option.copy(
                            initialData = stopTariffAuthorityAssignedId,
                            actualData = stopTariffAuthorityAssignedId
                    )
                }
                is AuthorizationPermissionProductionOption -> option.copy()
                is PassengerInfoProductOption -> option.copy()
                else -> continue
            }

            updatedBuilderOptions.add(updatedOption)
        }

        // The form's product name is used unless it is null or empty.
        val productName = if (productDataForm.productName.isNullOrEmpty()) {
            productResolvedCopy.name
        } else {
            productDataForm.productName!!
        }

        // areaNumber takes the form's relationId directly, and priceLevels holds only the form's
        // price class.
        val item = ChildProduct(
                efaId = productDataForm.efaId,
                name = productName,
                description = productResolvedCopy.description,
                priceLevels = listOf(productDataForm.priceClass),
                price = Price(productDataForm.price),
                areaNumber = productDataForm.relationId,
                numberOfPassenger = productDataForm.passengerCount
        )

        // The copy carries the filled options, empty custom option lists and the child built from
        // the form.
        productResolvedCopy = productResolvedCopy.copy(
                configurableOptions = updatedBuilderOptions,
                customRequiredOptions = emptyList(),
                customOptionalOptions = emptyList(),
                selectedChild = item
        )

        return Pair(productResolvedCopy, null)
    }

}
