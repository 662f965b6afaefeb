/*
 * Validates and builds products for the "VRS" tariff: it produces the option list for a product
 * blueprint, matches stored data forms to products by efa id, picks the child product for the
 * chosen price level, and prices the active child by requesting ticket details from the EFA
 * network provider. The default option builder adds price level and passenger count options and
 * then calls the shared builder. validateProduct runs selectMatchingChildProduct first, then may
 * load relations and ticket details and copies the chosen area into the origin zone options.
 * setUpActiveChildProduct requests the final ticket detail and replaces activeChildProduct with a
 * priced copy. All of these change the passed Product and its options in place.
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
import ticketing.ChildProduct
import ticketing.DateTimeProductOption
import ticketing.EndStopProductOption
import ticketing.OriginZoneIdProductOption
import ticketing.OriginZoneNameProductOption
import ticketing.PassengerCountProductOption
import ticketing.PassengerInfoProductOption
import ticketing.PriceLevel
import ticketing.PriceLevelProductionOption
import ticketing.Price
import ticketing.Product
import ticketing.ProductDescription
import ticketing.ProductNumberOption
import ticketing.ProductOption
import ticketing.RelationProductOption
import ticketing.RelationIdTicketProductOption
import ticketing.RelationIdValueProductionOption
import ticketing.StartStopProductOption
import ticketing.AuthorizationPermissionProductionOption
import ticketing.TicketManager
import ticketing.blueprint.ChildProductBlueprint
import ticketing.blueprint.ParentProductBlueprint
import ticketing.data.DataProduct
import ticketing.data.LoginParameters
import ticketing.data.RelationArea
import ticketing.data.TicketDetail
import ticketing.error.ErrorCode
import ticketing.error.ErrorKind
import ticketing.error.TicketingError
import ticketing.error.productDataFormError
import ticketing.shop.ShoppingCart

/**
 * Only this tariff's products are accepted: lookups compare each product's tariff with
 * tariffPrefix and ignore case.
 */
class VRSTariffValidator : TariffValidator() {
    /**
     * Backs tariffPrefix, so matching in findMatchingProduct and resolveProduct compares product
     * tariffs with this value, ignoring case.
     */
    private val productCode = "VRS"

    override val tariffPrefix: String
        get() = productCode

    /**
     * Builds the blueprint's options. The price level and passenger count options come first,
     * followed by the common options from createProductOptions. This order is the order of the
     * returned list.
     */
    override fun createDefaultProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
        useHardCodedDescription: Boolean
    ): List<ProductOption> {
            val list = arrayListOf<ProductOption>()
            // Becomes true as soon as any child has a non-empty firstClass list. The PriceLevel
            // option is built only in that case.
            var hasFirstClass = false
            if (blueprintObject.childProducts.isNotEmpty()) {
                for (blueprint: ChildProductBlueprint in blueprintObject.childProducts) {
                    if (!blueprint.firstClass.isNullOrEmpty()) {
                        hasFirstClass = true
                    }
                }
            }
            // Needs the "PriceLevel" key in the blueprint list and at least one first-class child.
            // Children without a firstClass entry give a null level and are dropped by mapNotNull.
            // Example: children with firstClass ["1","2"] and ["2"] and the same description both
            // give ("2", d), so one PriceLevel "2" is produced.
            if (blueprintListObject.containsKey("PriceLevel") && hasFirstClass) {
                // The price level is the last entry of firstClass. distinct() keeps one entry
                // per level and description pair, so two children sharing both give a single
                // PriceLevel.
                val priceObjectList = blueprintObject.childProducts.map {
                    Pair(it.firstClass?.lastOrNull(), TicketManager.descriptionFor(it.shortDescription))
                }.distinct().mapNotNull {
                    it.first?.let { level -> PriceLevel(level, it.second) }
                }

                val priceLevelProductOption = PriceLevelProductionOption(
                    availablePriceLevels = priceObjectList
                )
                list.add(priceLevelProductOption)
            }

            if (blueprintListObject.containsKey("Persons")) {
                // Takes the last persons entry of each child, then removes duplicates and sorts in
                // natural order. Example: persons [1,2], [3] and [2] give last values 2, 3, 2,
                // which become [2, 3].
                val personValues = blueprintObject.childProducts.mapNotNull { it.persons?.lastOrNull() }
                val options = personValues.distinct().sorted()
                list.add(
                    PassengerCountProductOption(
                        availableNumberOfPassengers = options
                    )
                )
            }

        list.addAll(
            createProductOptions(blueprintObject, blueprintListObject, useHardCodedDescription)
        )
        return list as List<ProductOption>
    }

    /**
     * Asks the OptionsParser for each common option in a fixed order: start stop, valid from,
     * relation, origin zone id, origin zone name, product number, ticket holder. A null result
     * from the parser skips that option. The tariff is passed to the parser and may be null.
     */
    override fun createProductOptions(
        blueprintObject: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        useHardCodedDescription: Boolean
    ): List<ProductOption> {
        val list = arrayListOf<ProductOption>()
        val optionsParser = OptionsParser.create(
            blueprintObject?.tariff
        )
        // An option is left out when its blueprint entry is an object flagged as hidden
        optionsParser.startStopOption(blueprintListObject)?.let { startStopProductOption ->
            if (blueprintListObject["OriginStop"] is JsonObject) {
                val originStop = blueprintListObject["OriginStop"] as JsonObject
                val hidden = originStop["Hidden"] ?: originStop["hidden"]
                val hiddenValue = hidden?.jsonPrimitive?.boolean ?: false
                if (!hiddenValue) {
                    list.add(startStopProductOption)
                }
            } else {
                list.add(startStopProductOption)
            }
        }
        optionsParser.validFromOption(blueprintListObject, useHardCodedDescription)?.let {
            list.add(it)
        }
        optionsParser.relationOption(blueprintListObject)?.let {
            list.add(it)
        }

        optionsParser.originZoneIdOption(blueprintListObject)?.let {
            if (blueprintListObject["OriginZoneId"] is JsonObject) {
                val originZoneId = blueprintListObject["OriginZoneId"] as JsonObject
                val hidden = originZoneId["Hidden"] ?: originZoneId["hidden"]
                val hiddenValue = hidden?.jsonPrimitive?.boolean ?: false
                if (!hiddenValue) {
                    list.add(it)
                }
            } else {
                list.add(it)
            }
        }
        optionsParser.originZoneNameOption(blueprintListObject)?.let {
            if (blueprintListObject["OriginZoneName"] is JsonObject) {
                val originZoneName = blueprintListObject["OriginZoneName"] as JsonObject
                val hidden = originZoneName["Hidden"] ?: originZoneName["hidden"]
                val hiddenValue = hidden?.jsonPrimitive?.boolean ?: false
                if (!hiddenValue) {
                    list.add(it)
                }
            } else {
                list.add(it)
            }
        }
        optionsParser.productNumberOption(blueprintListObject)?.let { productNumberObject ->
            list.add(productNumberObject)
        }
        optionsParser.ticketHolderOption(blueprintListObject)?.let {
            list.add(it)
        }

        return list
    }

    /**
     * Products are matched by the part of the status after the last dash. Example: status
     * "VRS-123" matches efaId "123". A status without a dash is compared whole, and an empty
     * status gives null.
     */
    override fun findMatchingProduct(
        productDataForm: DataProduct,
        productList: List<Product>,
        allowPreStatus: Boolean
    ): Product? {
        val dashParts = productDataForm.status.split("-")
        return when {
            productDataForm.status.isNotEmpty() -> {
                productList.firstOrNull { tariff ->
                    tariff.efaId == dashParts.last()
                            && tariff.tariff.equals(tariffPrefix, true)
                }
            }
            else -> null
        }
    }

    /**
     * Keeps the current selectedChild when it already offers the chosen price level. The return
     * exits the whole method, so the single-child rule below is skipped in that case.
     */
    override fun selectMatchingChildProduct(product: Product) {
        val priceOption = product.options.firstOrNull { it is PriceLevelProductionOption }
        (priceOption as? PriceLevelProductionOption)?.let { priceOption ->
            val priceLevel = priceOption.actualDataValue?.value
            if (product.selectedChild != null
                && product.selectedChild?.priceLevels?.contains(priceLevel) == true) {
                return
            }

            // Otherwise the first child listing the level is selected. With no match, or with a
            // null level that no list contains, selectedChild becomes null.
            val list = arrayListOf<ChildProduct>()
            product.childProducts.forEach {
                if (it.priceLevels.contains(priceOption.actualDataValue?.value)) {
                    list.add(it)
                }
            }
            val selected = list.firstOrNull()
            product.selectedChild = selected
        }
        service.log { "set selectedchild called" }
        // A product with exactly one child always ends up with that child selected, even if the
        // price level search above cleared it.
        if (product.childProducts.size == 1) {
            product.selectedChild = product.childProducts.firstOrNull()
        }
    }

    /**
     * Returns null on success or the first error met. On success, activeChildProduct is replaced
     * by a copy that carries the fetched ticket detail, price and area. The same detail is stored
     * as mainTicketDetail.
     */
    override suspend fun setUpActiveChildProduct(
        product: Product,
        usePriceLevelInOption: Boolean,
        efa: Efa?,
        shopBackend: ShopBackend,
        loginParameters: LoginParameters,
        shoppingCart: ShoppingCart
    ): TicketingError? {
        service.log { "setUpActiveChildProduct called" }
        // Skips the pricing step when price levels are chosen in options but the product has no
        // children. Only the credit check below can still run.
        if (!(usePriceLevelInOption && product.childProducts.isEmpty())) {
            val relationOption = product.options.firstOrNull { it is RelationProductOption } as? RelationProductOption
            val startTimeOption = product.options.firstOrNull { it is DateTimeProductOption } as? DateTimeProductOption
            val startTime = startTimeOption?.resolveDateTime()
            val childList = arrayListOf<ChildProduct>()
            if (usePriceLevelInOption) {
                // A ticket relation picks the children whose efaId contains the relation id, and
                // exactly one must match. Example: relation id "12" with children "A12" and "B12"
                // gives two matches and a NotValidCombination error.
                if (relationOption is RelationIdTicketProductOption) {
                    childList.addAll(product.childProducts.filter {
                        relationOption.actualData?.id?.let { id -> it.efaId.contains(id) } == true
                    })

                    if (usePriceLevelInOption && (childList.size > 1 || childList.isEmpty())) {
                        return TicketingError(ErrorCode.NotValidCombination.code, "")
                    }
                } else if (usePriceLevelInOption && product.selectedChild != null) {
                    childList.addAll(product.childProducts.filter {
                       it.efaId == product.selectedChild!!.efaId
                    })
                }
            }

            val productOption = if (usePriceLevelInOption) {
                // In price level mode the last candidate is used, and having none is an error.
                // Otherwise the already active child is priced.
                childList.lastOrNull() ?: return TicketingError(ErrorCode.NotValidCombination.code, "")
            } else {
                product.activeChildProduct
            }

            // The area is the first area of the first relation key for a ticket relation, or the
            // chosen value for a value relation. It is passed on as the area id of the ticket
            // request.
            val areaName = when (relationOption) {
                is RelationIdTicketProductOption -> {
                    relationOption.actualData?.relationKeys?.firstOrNull()
                        ?.areas?.firstOrNull()
                }
                is RelationIdValueProductionOption -> relationOption.actualDataValue
                else -> null
            }
            // A missing start time falls back to a new DateTime() and a missing tariff to an empty
            // string. efa must be non-null here.
            val result: Pair<TicketDetail?, TicketingError?> = DefaultTicketingEfaNetworkProvider(
                efa!!
            ).requestTicketDetails(
                product.tariff ?: "",
                (productOption ?: return TicketingError(ErrorCode.NotValidCombination.code, "")).efaId,
                startTime ?: DateTime(),
                areaName?.areaId
            )

            // A provider error is returned before the product or its options are changed.
            result.second?.let { error ->
                return error
            }

            val useQuotaProductOption = product.options.firstOrNull { it is ProductNumberOption }

            // A product number that is not fixed takes the productId from the detail, or an empty
            // string when there is none.
            if(useQuotaProductOption is ProductNumberOption) {
                if (useQuotaProductOption?.isFixed == false) {
                    useQuotaProductOption.actualData = result.first?.properties?.productId ?: ""
                }
            }

            // In price level mode the relation's area replaces the child's own areaNumber.
            val alternativeArea  = if (usePriceLevelInOption) {
                areaName?.areaId
            } else productOption.areaNumber

            // The price is the gross price of the detail, or 0.0 when no detail came back.
            val updatedProduct = productOption.copy(
                ticketDetail = result.first,
                price = Price(result.first?.priceBrutto ?: 0.0),
                areaNumber = alternativeArea
            )

            product.mainTicketDetail = result.first
            product.activeChildProduct = updatedProduct
        }

        // The credit check runs only when a child is active and totalCredit is above 1, whether or
        // not the pricing step above ran.
        if (product.activeChildProduct != null && product.totalCredit > 1) {
            checkAndAdjustAvailableCredit(
                product,
                efa!!,
                shopBackend,
                loginParameters,
                shoppingCart
            )
        }
        return null
    }

    /**
     * Does nothing unless price levels are chosen in options. It then selects the child for the
     * current level and fills relation, product number and zone options from backend data. It
     * returns null when there is nothing to do.
     */
    override suspend fun validateProduct(
        product: Product,
        usePriceLevelInOption: Boolean,
        backend: PersonalizationBackend?,
        efa: Efa?,
        loginParameters: LoginParameters?
    ): TicketingError? {
        if (!usePriceLevelInOption) return null
        selectMatchingChildProduct(product)
        val priceOption = (product.options.firstOrNull { it is PriceLevelProductionOption }
                as? PriceLevelProductionOption)
        val relationOption = (product.options.firstOrNull { it is RelationProductOption }
                as? RelationProductOption)
        val startTimeOption = (product.options.firstOrNull { it is DateTimeProductOption }
                as? DateTimeProductOption)

        // This branch handles everything except the full set of a price level, a ticket relation
        // and a start time. Only the value relation combination does work here; any other
        // combination returns null unchanged.
        if (priceOption == null || relationOption !is RelationIdTicketProductOption || startTimeOption == null) {
            if (relationOption is RelationIdValueProductionOption && startTimeOption != null && priceOption != null) {
                val priceLevelValue = priceOption.actualDataValue?.value
                val startTime = startTimeOption.resolveDateTime()

                // No price level chosen yet means nothing to validate, so no error is returned.
                if (priceLevelValue.isNullOrBlank()) return null

                val selectedChild = product
                    .childProducts
                    .firstOrNull { it.priceLevels.contains(priceLevelValue) }
                val efaId = selectedChild?.efaId
                    ?: return TicketingError(
                        ErrorCode.NotValidCombination.code,
                        ""
                    )

                // Unlike the ticket relation path, no area id is sent with this request.
                val result: Pair<TicketDetail?, TicketingError?> = DefaultTicketingEfaNetworkProvider(
                    efa!!
                ).requestTicketDetails(
                    product.tariff ?: "",
                    ticketId = efaId,
                    startTime ?: DateTime()
                )

                result.second?.let { error ->
                    return error
                }

                val ticketDetail = result.first
                // Here the product number is overwritten whenever a detail exists, without
                // checking isFixed.
                val priceLevelOption = product.options.firstOrNull { it is ProductNumberOption }
                (priceLevelOption as? ProductNumberOption)?.run {
                    if (ticketDetail != null) {
                        actualData = ticketDetail.properties.productId ?: ""
                    }
                }
                val validateOption = relationOption as RelationIdValueProductionOption
                // When no relation area is chosen yet, the zone options are left untouched.
                if (validateOption.actualDataValue == null) return null
                if (!usePriceLevelInOption) return null
                val areaNamePriceLevelOption =
                    (product.options.firstOrNull { it is OriginZoneNameProductOption }
                            as? OriginZoneNameProductOption)
                val areaNumberPriceLevelOption =
                    (product.options.firstOrNull { it is OriginZoneIdProductOption }
                            as? OriginZoneIdProductOption)
                // The chosen relation area's name and id are copied into the origin zone options,
                // if those options exist.
                areaNamePriceLevelOption?.actualData = validateOption.actualDataValue?.areaName
                areaNumberPriceLevelOption?.actualData = validateOption.actualDataValue?.areaId

                return null
            }
            return null
        }
        val priceLevel = priceOption.actualDataValue?.value
        val startTime = startTimeOption.resolveDateTime()

        if (priceLevel.isNullOrBlank()) return null

        // The child is the first one listing the chosen level. Its efaId drives both requests
        // below.
        val efaId = product
            .childProducts
            .firstOrNull { it.priceLevels.contains(priceLevel) }?.efaId
            ?: return TicketingError(
                ErrorCode.NotValidCombination.code,
                ""
            )

        // Relations are only reloaded when the cached ones do not belong to this child product
        if (!(relationOption.availableDataList.isNotEmpty()
                    && relationOption.selectedEfaId.equals(efaId, true))) {
            // The tariff is lowercased for this request, but not for requestTicketDetails.
            val result: Pair<List<TicketDetail>?, TicketingError?> =
                DefaultTicketingEfaNetworkProvider(
                    efa!!
                ).requestTicketProduct(
                    product
                        .tariff
                        ?.lowercase() ?: "",
                    startTime ?: DateTime(),
                    ticketId = efaId,
                    relationOption.parameters
                )

            result.second?.let { error ->
                return error
            }

            // Caches the list together with the efaId it belongs to, so the next call for the same
            // child skips this block. A single relation is picked automatically; otherwise the
            // selection is cleared so that a choice must be made again.
            result.first?.let { options ->
                relationOption.run {
                    availableDataList = options
                    selectedEfaId = efaId
                    if (usePriceLevelInOption) {
                        actualData =
                            if (availableDataList.size == 1) availableDataList.firstOrNull() else null
                    }
                }
            }
            // efa is already known to be non-null from the request above, so no further check is
            // needed.
            val result2: Pair<TicketDetail?, TicketingError?> = DefaultTicketingEfaNetworkProvider(
                efa
            ).requestTicketDetails(
                product.tariff ?: "",
                ticketId = efaId,
                startTimeOption.resolveDateTime() ?: DateTime()
            )

            result2.second?.let { error ->
                return error
            }

            val ticketDetail = result2.first
            val relationOption =
                product.options.firstOrNull { it is ProductNumberOption }
            (relationOption as? ProductNumberOption)?.run {
                if (ticketDetail != null) {
                    actualData = ticketDetail.properties.productId ?: ""
                }
            }
        }
        // Once a relation is chosen, the first area of its first relation key fills the origin
        // zone name and id.
        if (relationOption.actualData != null) {
            if (!usePriceLevelInOption) return null

            val areaNamePriceLevelOption = (product.options.firstOrNull { it is OriginZoneNameProductOption } as? OriginZoneNameProductOption)
            val areaNumberPriceLevelOption = (product.options.firstOrNull { it is OriginZoneIdProductOption } as? OriginZoneIdProductOption)

            val areaName = relationOption.actualData
                ?.relationKeys?.firstOrNull()
                ?.areas?.firstOrNull()

            areaNamePriceLevelOption?.actualData = areaName?.areaName
            areaNumberPriceLevelOption?.actualData = areaName?.areaId
        }
        return null

    }

    /**
     * Rebuilds a purchasable product from a stored data form. Every option gets a fixed copy
     * holding the form's values, and the result is a copy of the matched product whose
     * activeChildProduct is built from the form.
     */
    override suspend fun resolveProduct(
        productDataForm: DataProduct,
        productList: List<Product>,
        productDescriptions: Map<String, ProductDescription>,
        efa: Efa?
    ): Pair<Product?, TicketingError?> {
        // The status needs at least two dash-separated parts. Example: "VRS-123" passes and looks
        // up efaId "123"; "123" fails with NotValidEfaId.
        val split = productDataForm.status.split("-")
        if (split.size < 2) {
            return Pair(null, TicketingError.productDataFormError(
                ErrorKind.NotValidEfaId.code, "Efa id is not valid")
            )
        }
        val tariff = productList.firstOrNull {
            it.efaId == split.last() && it.tariff.equals(tariffPrefix, true)
        } ?: return Pair(null, TicketingError.productDataFormError(
            ErrorKind.NoMatchingProduct.code, "There isn't a matching product")
        )

        // A null area restriction accepts any form. Otherwise it must equal the form code,
        // ignoring case.
        if (tariff.areaRestriction != null
            && !tariff.areaRestriction.equals(productDataForm.code, true)) {
            return Pair(null, TicketingError.productDataFormError(
                ErrorKind.AreaRestrictionNotMet.code,
                "The area restriction of the data form does not match the product's restriction")
            )
        }

        val updatedOptions = arrayListOf<ProductOption>()

        val selectedProductOptions = tariff.options
        // Form-level validation runs before any option is checked, and its error is returned
        // unchanged.
        validateProductDataForm(productDataForm, selectedProductOptions)?.let { error ->
            return Pair(null, error)
        }
        // Each option is validated against the form, and the first failure aborts with that
        // option's error.
        selectedProductOptions.forEach {
            var optionModel = it
            val validationResult: Pair<Boolean, TicketingError?> =
                validateProductOption(optionModel, productDataForm)
            if (!validationResult.first) {
                return Pair(null, validationResult.second)
            }
            // Known option types are copied as fixed with values from the form. Other types leave
            // through return@forEach, which moves on to the next option without adding them.
            when (it) {
                is DateTimeProductOption -> {
                    optionModel = it.copy(
                        type = it.type,
                        isFixed = true,
                        initialData = productDataForm.start,
                        fixedTime = productDataForm.start,
                        fixedDate = productDataForm.start,
                        actualData = productDataForm.start,
                    )
                }
                is PriceLevelProductionOption -> {
                    // The form's currency value serves as the only available price level.
                    val priceLevel = PriceLevel(productDataForm.currency)
                    optionModel = it.copy(
                        isFixed = true,
                        availablePriceLevels = listOf(priceLevel),
                        actualData = priceLevel,
                        initialData = priceLevel
                    )
                }
                is RelationIdValueProductionOption -> {
                    // The first section of the form becomes the relation area. Empty strings are
                    // used when there are no sections.
                    val relationArea = RelationArea(
                        areaId = productDataForm.sections.firstOrNull()?.id ?: "",
                        areaName = productDataForm.sections.firstOrNull()?.name ?: ""
                    )

                    optionModel = it.copy(
                        isFixed = true,
                        initialData = relationArea,
                        actualData = relationArea,
                        availableDataList = listOf(relationArea)
                    )
                }

                is StartStopProductOption -> {
                    // The start stop option is fixed to the form's endTime.
                    optionModel = it.copy(
                        isFixed = true,
                        actualData = productDataForm.endTime,
                        initialData = productDataForm.endTime
                    )
                }

                is EndStopProductOption -> {
                    // The end stop option is fixed to the form's startTime.
                    optionModel = it.copy(
                        isFixed = true,
                        initialData = productDataForm.startTime,
                        actualData = productDataForm.startTime
                    )
                }
                is OriginZoneNameProductOption -> {
                    // Both values are the first entry of the flattened groups, and null when
                    // groups is null or empty.
                    val groupName = productDataForm.groups?.flatten()?.firstOrNull()
                    val zoneName = productDataForm.groups?.flatten()?.firstOrNull()
                    optionModel = it.copy(
                        isFixed = true,
                        initialData = groupName,
                        actualData = zoneName
                    )
                }
                is OriginZoneIdProductOption -> {
                    val groupNumber = productDataForm.groups?.flatten()?.firstOrNull()
                    val zoneNumber = productDataForm.groups?.flatten()?.firstOrNull()
                    optionModel = it.copy(
                        isFixed = true,
                        initialData = groupNumber,
                        actualData = zoneNumber
                    )
                }

                is ProductNumberOption -> {
                    // With an empty title the original option is added unchanged and is not fixed.
                    if (productDataForm.title.isNotEmpty()) {
                        optionModel = it.copy(
                            isFixed = true,
                            initialData = productDataForm.title,
                            actualData = productDataForm.title
                        )
                    }
                }

                is AuthorizationPermissionProductionOption -> {
                   optionModel = it.copy()
                }

                is PassengerInfoProductOption -> {
                    optionModel = it.copy()
                }

                else -> return@forEach
            }
            updatedOptions.add(optionModel)
        }

        // The child keeps the full status as efaId, not only the part after the dash. Its name is
        // the note unless the note is null or empty, in which case the tariff name is used.
        val selectedChild = ChildProduct(
            efaId = productDataForm.status,
            name = productDataForm.note?.ifEmpty { null } ?: tariff.name,
            description = tariff.description,
            shortDescription = tariff.shortDescription,
            priceLevels = listOf(productDataForm.currency),
            areaNumber = productDataForm.name,
            numberOfPassenger = productDataForm.count,
            price = Price(productDataForm.price),
            useQuota = productDataForm.priority
        )
        // The returned product exposes only the rebuilt options and has empty custom required and
        // optional option lists.
        return Pair(tariff.copy(
            configurableOptions = updatedOptions,
            customRequiredOptions = listOf(),
            customOptionalOptions = listOf(),
            activeChildProduct = selectedChild
        ), null)
    }

}
