package ticketing.blueprint

import app.device.DateTime
import app.ticketing.extensions.plusTime
import app.ticketing.extensions.toStringMap
import app.ticketing.extensions.withFirstDayOfMonth
import app.ticketing.extensions.withStartOfWeek
import app.json.toJsonObject
import app.solvatix.OptionsParser
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ticketing.TicketManager
import ticketing.validator.TariffValidator
import ticketing.http.ProductListModule
import ticketing.error.ErrorCode
import ticketing.error.TicketingException
import ticketing.error.TicketingError
import ticketing.Product
import ticketing.ProductOption
import ticketing.Price
import ticketing.ProductCategory
import ticketing.TicketDependency
import ticketing.TermsAndConditions
import app.logging.LoggerFactory
import ticketing.ChildProduct
import ticketing.AuthorizationRequiredHint
import ticketing.GuestOrderConfiguration
import ticketing.ExternalPurchaseUrl
import ticketing.AreaChoiceProductOption
import ticketing.AuthorizationPermissionProductionOption
import ticketing.DateTimeProductOption
import ticketing.EavCodeProductOption
import ticketing.EndStopProductOption
import ticketing.ExtraTariffAreasProductOption
import ticketing.OriginZoneNameProductOption
import ticketing.OriginZoneIdProductOption
import ticketing.OriginStopTariffAuthorityAssignedIdProductOption
import ticketing.PassengerCountProductOption
import ticketing.PassengerInfoProductOption
import ticketing.PriceLevelProductionOption
import ticketing.ProductNumberOption
import ticketing.RelationIdValueProductionOption
import ticketing.RouteAreasProductOption
import ticketing.StartStopProductOption
import ticketing.TargetZoneIdProductOption
import ticketing.TargetZoneNameProductOption
import ticketing.ValidUntilProductOption

/**
 * Builds Product lists from blueprints. buildProducts reads options through tariff validators,
 * while the trip-result path parses them locally. It is open so that subclasses can supply prices
 * and custom properties.
 */
open class ProductListGenerator(private val tariffValidators: List<TariffValidator>) {
    /**
     * The direct flag wins. Otherwise only a boolean true under configurableOptions
     * "ExternalPurchase" counts, and any value that cannot be read as a boolean yields false.
     */
    private fun hasExternalPurchase(blueprint: ParentProductBlueprint): Boolean {
        return try {
            // Check if the direct property exists and is true
            if (blueprint.externalPurchase == true) {
                true
            } else {
                // Check configurableOptions.ExternalPurchase if available and true
                val hasExternalPurchaseTrue = blueprint.configurableOptionsBlueprint
                    ?.containsKey("ExternalPurchase") == true &&
                    blueprint.configurableOptionsBlueprint?.get("ExternalPurchase")
                        ?.jsonPrimitive
                        ?.boolean == true

                hasExternalPurchaseTrue
            }
        } catch (_: Exception) {
            // Default to false if the value cannot be read
            false
        }
    }

    private fun generateChildProducts(
        blueprint: ParentProductBlueprint,
        restricted: Boolean = false,
    ): List<ChildProduct> =
        blueprint.childProducts.map { childProductBlueprint ->
            val id = childProductBlueprint.efaId.orEmpty()
            // The display name is the resolved description, and the raw description is kept
            // alongside it.
            val name = TicketManager.resolveValue(childProductBlueprint.description)
                .orEmpty()
            val description = childProductBlueprint.description
            val productName = childProductBlueprint.name.orEmpty()
            val shortName = TicketManager.resolveValue(childProductBlueprint.shortDescription).orEmpty()
            val shortDescription = childProductBlueprint.shortDescription
            // An owner or price type comes from the first list entry, and is empty when the list
            // is null or empty.
            val owner = childProductBlueprint.parkingPlace?.firstOrNull().orEmpty()
            val priceType = childProductBlueprint.passengerType?.firstOrNull().orEmpty()
            val legalText = childProductBlueprint.name?.orEmpty().orEmpty()
            val childPriceLevels = childProductBlueprint.priceLevels.orEmpty().filterNotNull()
            // A missing price becomes 0.0.
            val price = Price(
                total = childProductBlueprint.price ?: 0.0,
            )
            // This uses the first persons entry, or 1 when there is none.
            val numberOfPersons = childProductBlueprint.persons?.firstOrNull() ?: 1
            val customOptionsRequired =
                collectTariffItems(childProductBlueprint.customOptionsRequiredBlueprint, blueprint.tariff, restricted)
            val customOptionsOptional =
                collectTariffItems(childProductBlueprint.customOptionsOptionalBlueprint, blueprint.tariff, restricted)
            val jpOnly = childProductBlueprint.jpOnly
            val firstClass = childProductBlueprint.firstClass

            ChildProduct(
                efaId = id,
                description = name,
                rawDescriptionMap = description,
                name = productName,
                shortDescription = shortName,
                rawShortDescriptionMap = shortDescription,
                parkingPlace = owner,
                passengerType = priceType,
                priceLevels = childPriceLevels,
                priceLevelDisplay = legalText,
                price = price,
                numberOfPassenger = numberOfPersons,
                customRequiredOptions = customOptionsRequired,
                customOptionalOptions = customOptionsOptional,
                jpOnly = jpOnly,
                firstClass = !firstClass.isNullOrEmpty(),
            )
        }

    /**
     * Returns null when the blueprint has no category. Name and Description accept a plain string
     * or a localised object resolved through TicketManager, and anything else gives an empty
     * string.
     */
    private fun buildTicketInfo(blueprint: ParentProductBlueprint): ProductCategory? {
        val categoryElement = blueprint.productCategoryBlueprint
        return if (categoryElement != null) {
            val properties = categoryElement
            val nameElement = properties["Name"]
            val name =
                when (nameElement) {
                    is JsonPrimitive -> nameElement.jsonPrimitive.content
                    is JsonObject -> {
                        TicketManager.resolveValue(nameElement.toStringMap())
                    }
                    else -> ""
                }

            val descriptionElement = properties["Description"]
            val description =
                when (descriptionElement) {
                    is JsonPrimitive -> descriptionElement.jsonPrimitive.content
                    is JsonObject -> {
                        TicketManager.resolveValue(descriptionElement.toStringMap())
                    }
                    else -> ""
                }

            val sortElement = properties["Sort"]
            // A missing Sort gives -1. A non-integer value throws.
            val sort = sortElement?.jsonPrimitive?.int ?: -1

            val tariff = properties["Tariff"]?.jsonPrimitive?.content.orEmpty()

            val tariffDisplay = properties["TariffDisplay"]?.jsonPrimitive?.content.orEmpty()

            val infoLinkElement = properties["InfoLink"]
            // InfoLink, when present, must be an object. A primitive makes jsonObject throw.
            val infoLink = infoLinkElement?.jsonObject?.toStringMap()

            ProductCategory(
                sort = sort,
                tariff = tariff,
                tariffDisplay = tariffDisplay,
                description = description,
                name = name,
                infoLink = infoLink,
            )
        } else {
            null
        }
    }

    /**
     * Products here carry category, sort, description and the external purchase flag, and allow
     * zero selected child products.
     */
    private fun buildProducts(
        productList: List<ParentProductBlueprint>,
        restricted: Boolean,
    ): List<Product> {
        if (productList.isEmpty()) return emptyList()
        // The validity window is inclusive at both ends, and a null validUntil means no end. The
        // current time is read again for each blueprint.
        return productList
            .filter { blueprint ->
                (
                    (DateTime() >= blueprint.validFrom) &&
                        (blueprint.validUntil == null || DateTime() <= blueprint.validUntil)
                )
            }
            .map { blueprint ->
                val ticketNeeded = blueprint.customOptionsRequiredBlueprint?.containsKey("TicketNeeded")

                // A TicketNeeded value that is not an array, or an entry without EfaId or Name,
                // throws. Nothing in this class catches it, so the whole list build fails.
                val ticketNeededList =
                    if (ticketNeeded == true) {
                        LoggerFactory.getLogger("Ticketing").log { "TicketNeededProperty found" }
                        val jsonTicketNeeded =
                            blueprint
                                .customOptionsRequiredBlueprint
                                ?.get("TicketNeeded") as JsonArray
                        jsonTicketNeeded.map { it ->
                            val element = it as JsonObject
                            LoggerFactory.getLogger("Ticketing").log { "add TicketDependency" }
                            TicketDependency(
                                efaId =
                                    element["EfaId"]!!
                                        .jsonPrimitive
                                        .content,
                                name =
                                    element["Name"]!!
                                        .jsonPrimitive
                                        .content,
                            )
                        }
                    } else {
                        null
                    }
                // Same shape and failure rules as TicketNeeded: an array of objects, each carrying
                // EfaId and Name.
                val ticketAdded = blueprint.customOptionsRequiredBlueprint?.containsKey("TicketAdded")
                val ticketsAddedList =
                    if (ticketAdded == true) {
                        val jsonTicketNeeded =
                            blueprint
                                .customOptionsRequiredBlueprint
                                ?.get("TicketAdded") as JsonArray
                        LoggerFactory.getLogger("Ticketing").log { "TicketAdded found" }
                        jsonTicketNeeded.map { it ->
                            val element = it as JsonObject
                            LoggerFactory.getLogger("Ticketing").log { "add bonus ticket" }
                            TicketDependency(
                                efaId =
                                    element["EfaId"]!!
                                        .jsonPrimitive
                                        .content,
                                name = element["Name"]!!.jsonPrimitive.content,
                            )
                        }
                    } else {
                        null
                    }
                // Each entry must be an object whose first key is an integer, so {"3": ...}
                // becomes 3. A non-numeric key or an empty object throws.
                val paymentMethodBlackList =
                    if (blueprint.paymentMethodBlacklist != null) {
                        mutableListOf<Int>().apply {
                            blueprint
                                .paymentMethodBlacklist
                                ?.forEach { item ->
                                    add(
                                        item.jsonObject.keys
                                            .first()
                                            .toInt(),
                                    )
                                }
                        }
                    } else {
                        null
                    }

                val termsAndConditions =
                    if (blueprint.termsAndConditions != null) {
                        mutableListOf<TermsAndConditions>().apply {
                            blueprint.termsAndConditions?.forEach { (key, value) ->
                                add(
                                    TermsAndConditions(
                                        language = key,
                                        title = value.title,
                                        text = value.text,
                                        links = value.links?.toMutableList(),
                                    ),
                                )
                            }
                        }
                    } else {
                        null
                    }
                val customOptions = generateProductOptions(blueprint, blueprint.configurableOptionsBlueprint, restricted)
                val reqOptions = generateProductOptions(blueprint, blueprint.customOptionsRequiredBlueprint, restricted, true)
                // Required options whose efaId plus description match a configurable option are
                // dropped, so the configurable one wins. For example, a configurable option with
                // efaId "DateTime" and description "Start" gives the key "DateTimeStart", and any
                // required option with that key is removed.
                var filteredReqOptions = reqOptions.filter { ro -> customOptions.none { co -> "${co.optionKey}${co.description}" == "${ro.optionKey}${ro.description}" } }
                // The authorization option is appended after the duplicate filter, so that filter
                // never removes it. The value kept here is only the hint list, or null when the
                // blueprint has no hints.
                val authRequired =
                    if (blueprint.authorizationRequired != null) {
                        val parser = OptionsParser.create(blueprint.tariff)
                        val productOptionsList = filteredReqOptions.toMutableList()
                        val authRequiredOption = parser.authorizationRequiredOption(blueprint.authorizationRequired!!)
                        productOptionsList.add(authRequiredOption)
                        filteredReqOptions = productOptionsList
                        val hints =
                            if (blueprint.authorizationRequired!!.hint != null) {
                                mutableListOf<AuthorizationRequiredHint>().apply {
                                    blueprint.authorizationRequired?.hint?.forEach { (key, value) ->
                                        add(
                                            AuthorizationRequiredHint(
                                                key,
                                                title = value.title,
                                                text = value.text,
                                            ),
                                        )
                                    }
                                }
                            } else {
                                null
                            }
                        hints
                    } else {
                        null
                    }

                // Custom properties come from the createEmptyBlueprint hook, which gives an empty
                // object unless a subclass overrides it.
                Product(
                    tariff = blueprint.tariff,
                    tariffDisplay = blueprint.tariffDisplay,
                    efaId = blueprint.efaId.orEmpty(),
                    description = TicketManager.resolveValue(blueprint.description).orEmpty(),
                    rawDescriptionMap = blueprint.description,
                    name = blueprint.name.orEmpty(),
                    shortDescription = TicketManager.resolveValue(blueprint.shortDescription).orEmpty(),
                    rawShortDescriptionMap = blueprint.shortDescription,
                    isHidden = blueprint.productHidden,
                    fromPrice = getDefaultPrice(blueprint),
                    configurableOptions = customOptions,
                    customRequiredOptions = filteredReqOptions,
                    customOptionalOptions = generateProductOptions(blueprint, blueprint.customOptionsOptionalBlueprint, restricted, true),
                    childProducts = generateChildProducts(blueprint, restricted),
                    totalCredit = blueprint.totalCredit ?: 1,
                    sort = blueprint.sort,
                    productCategory = buildTicketInfo(blueprint),
                    ticketDependencies = ticketNeededList,
                    bonusTickets = ticketsAddedList,
                    source = 0,
                    paymentMethodBlacklist = paymentMethodBlackList,
                    termsAndConditions = termsAndConditions,
                    authorizationRequiredHints = authRequired,
                    canBePurchasedExternally = hasExternalPurchase(blueprint),
                    areaRestriction = blueprint.areaRestriction,
                    jpOnly = blueprint.jpOnly,
                    isBestSelling = blueprint.isBestSelling,
                    guestOrderConfiguration = blueprint.guestOrderQualified?.let { GuestOrderConfiguration(providers = it.providers) },
                    externalPurchaseUrl = blueprint.externalPurchaseUrl?.let { ExternalPurchaseUrl(TicketManager.resolveValue(it.title), TicketManager.resolveValue(it.url)) },
                ).apply { customProperties = createEmptyBlueprint(blueprint) }
            }
    }
    private fun generateProductOptions(
        blueprint: ParentProductBlueprint,
        properties: JsonObject?,
        restricted: Boolean = false,
        fullSetup: Boolean = false,
    ): List<ProductOption> {
        if (properties == null) return emptyList()
        // When several validators share the tariff prefix (compared case-insensitively), the last
        // one in the list is used. With no match, or a null result, the list is empty.
        val validator = tariffValidators.findLast { it.tariffPrefix.equals(blueprint.tariff, true) }
        // fullSetup picks createProductOptions. Configurable options use the default variant,
        // while required and optional options use the full one.
        if (fullSetup) {
            validator?.createProductOptions(blueprint, properties, restricted)?.let { return it }
        } else {
            validator?.createDefaultProductOptions(blueprint, properties, restricted)?.let { return it }
        }
        return emptyList()
    }

    private fun collectTariffItems(
        customOptions: JsonObject?,
        tariffType: String,
        required: Boolean,
    ): List<ProductOption> {
        if (customOptions == null) return emptyList()
        val validator = tariffValidators.findLast { it.tariffPrefix.equals(tariffType, true) }
        // This always uses the full variant with no blueprint. The third argument receives
        // whatever the caller passes, which is the restricted flag.
        validator?.createProductOptions(null, customOptions, required)?.let { return it }

        return emptyList()
    }

    /**
     * Unlike buildProducts, no validators or restricted flag are used. Category, sort and the
     * external purchase flag are not set, and at least one child product must be selected.
     */
    private fun buildTripResultProducts(productList: List<ParentProductBlueprint>): List<Product> {
        if (productList.isEmpty()) return emptyList()
        // Same inclusive validity window as buildProducts.
        return productList
            .filter { blueprint ->
                (
                    (DateTime() >= blueprint.validFrom) &&
                        (blueprint.validUntil == null || DateTime() <= blueprint.validUntil)
                )
            }
            .map { blueprint ->
                val ticketNeeded = blueprint.customOptionsRequiredBlueprint?.containsKey("TicketNeeded")
                val ticketNeededList =
                    if (ticketNeeded == true) {
                        LoggerFactory.getLogger("Ticketing").log { "TicketNeededProperty found" }
                        val jsonTicketNeeded =
                            blueprint
                                .customOptionsRequiredBlueprint
                                ?.get("TicketNeeded") as JsonArray
                        jsonTicketNeeded.map { it ->
                            val element = it as JsonObject
                            LoggerFactory.getLogger("Ticketing").log { "add TicketDependency" }
                            TicketDependency(
                                efaId =
                                    element["EfaId"]!!
                                        .jsonPrimitive
                                        .content,
                                name = element["Name"]!!.jsonPrimitive.content,
                            )
                        }
                    } else {
                        null
                    }

                val ticketAdded = blueprint.customOptionsRequiredBlueprint?.containsKey("TicketAdded")
                val ticketsAddedList =
                    if (ticketAdded == true) {
                        val jsonTicketNeeded =
                            blueprint
                                .customOptionsRequiredBlueprint
                                ?.get("TicketAdded") as JsonArray
                        LoggerFactory.getLogger("Ticketing").log { "TicketAdded found" }
                        jsonTicketNeeded.map { it ->
                            val element = it as JsonObject
                            LoggerFactory.getLogger("Ticketing").log { "add bonus ticket" }
                            TicketDependency(
                                efaId =
                                    element["EfaId"]!!
                                        .jsonPrimitive
                                        .content,
                                name = element["Name"]!!.jsonPrimitive.content,
                            )
                        }
                    } else {
                        null
                    }
                val paymentMethodBlackList =
                    if (blueprint.paymentMethodBlacklist != null) {
                        mutableListOf<Int>().apply {
                            blueprint
                                .paymentMethodBlacklist
                                ?.forEach { item ->
                                    add(
                                        item.jsonObject.keys
                                            .first()
                                            .toInt(),
                                    )
                                }
                        }
                    } else {
                        null
                    }

                val termsAndConditions =
                    if (blueprint.termsAndConditions != null) {
                        mutableListOf<TermsAndConditions>().apply {
                            blueprint.termsAndConditions?.forEach { (key, value) ->
                                add(
                                    TermsAndConditions(
                                        language = key,
                                        title = value.title,
                                        text = value.text,
                                        links = value.links?.toMutableList(),
                                    ),
                                )
                            }
                        }
                    } else {
                        null
                    }
                var reqOptions = buildProductOptionItems(blueprint, blueprint.customOptionsRequiredBlueprint).toMutableList()
                val authRequired =
                    if (blueprint.authorizationRequired != null) {
                        val parser = OptionsParser.create(blueprint.tariff)
                        val temp = reqOptions.toMutableList()
                        val authRequiredOption = parser.authorizationRequiredOption(blueprint.authorizationRequired!!)
                        temp.add(authRequiredOption)
                        reqOptions = temp
                        val hints =
                            if (blueprint.authorizationRequired!!.hint != null) {
                                mutableListOf<AuthorizationRequiredHint>().apply {
                                    blueprint.authorizationRequired?.hint?.forEach { (key, value) ->
                                        add(
                                            AuthorizationRequiredHint(
                                                key,
                                                title = value.title,
                                                text = value.text,
                                            ),
                                        )
                                    }
                                }
                            } else {
                                null
                            }
                        hints
                    } else {
                        null
                    }
                val customOptions = buildProductOptionItems(blueprint, blueprint.configurableOptionsBlueprint)
                // This path filters the other way round from buildProducts: configurable options
                // matching a required option are dropped. The authorization option is already in
                // reqOptions here, so it takes part in the match.
                val filteredCustomOptions = customOptions.filter { co -> reqOptions.none { ro -> "${co.optionKey}${co.description}" == "${ro.optionKey}${ro.description}" } }

                Product(
                    tariff = blueprint.tariff,
                    tariffDisplay = blueprint.tariffDisplay,
                    efaId = blueprint.efaId.orEmpty(),
                    description = TicketManager.resolveValue(blueprint.description).orEmpty(),
                    name = blueprint.name.orEmpty(),
                    shortDescription = TicketManager.resolveValue(blueprint.shortDescription).orEmpty(),
                    isHidden = blueprint.productHidden,
                    fromPrice = getDefaultPrice(blueprint),
                    configurableOptions = filteredCustomOptions,
                    customRequiredOptions = reqOptions,
                    customOptionalOptions = buildProductOptionItems(blueprint, blueprint.customOptionsOptionalBlueprint),
                    childProducts = generateChildProducts(blueprint),
                    totalCredit = blueprint.totalCredit ?: 1,
                    source = 1,
                    ticketDependencies = ticketNeededList,
                    bonusTickets = ticketsAddedList,
                    paymentMethodBlacklist = paymentMethodBlackList,
                    termsAndConditions = termsAndConditions,
                    authorizationRequiredHints = authRequired,
                    areaRestriction = blueprint.areaRestriction,
                    isBestSelling = blueprint.isBestSelling,
                    guestOrderConfiguration = blueprint.guestOrderQualified?.let { GuestOrderConfiguration(providers = it.providers) },
                    externalPurchaseUrl = blueprint.externalPurchaseUrl?.let { ExternalPurchaseUrl(TicketManager.resolveValue(it.title), TicketManager.resolveValue(it.url)) },
                ).apply { customProperties = createEmptyBlueprint(blueprint) }
            }
    }

    /**
     * Options are parsed locally without tariff validators. Their order follows the key checks
     * below, not the JSON order, and each key adds at most one option.
     */
    private fun buildProductOptionItems(
        blueprint: ParentProductBlueprint,
        customOptionsRequired: JsonObject?,
    ): List<ProductOption> {
        if (customOptionsRequired == null) return emptyList()

        val requiredOptions = mutableListOf<ProductOption>()

        // The value must be a boolean primitive. An object or non-boolean value throws.
        if (customOptionsRequired.containsKey("AuthorizationRequired") &&
            customOptionsRequired.getValue("AuthorizationRequired").jsonPrimitive.boolean
        ) {
            requiredOptions += AuthorizationPermissionProductionOption()
        }

        // An object adds the option unless its Hidden is true. Any other value, including null,
        // always adds it.
        if (customOptionsRequired.containsKey("PriceLevel")) {
            val priceLevelValue = customOptionsRequired["PriceLevel"]
            if (priceLevelValue !is JsonNull && priceLevelValue is JsonObject) {
                val isHidden = priceLevelValue["Hidden"]?.jsonPrimitive?.boolean == true
                if (!isHidden) {
                    requiredOptions += PriceLevelProductionOption(availablePriceLevels = mutableListOf())
                }
            } else {
                requiredOptions += PriceLevelProductionOption(availablePriceLevels = mutableListOf())
            }
        }

        if (customOptionsRequired.containsKey("PriceLevelCode")) {
            // JsonNull is itself a JsonPrimitive, so the null branch below must stay ahead of the
            // primitive branch, or an explicit null would be read as a string value.
            val priceLevelCode = customOptionsRequired["PriceLevelCode"]
            if (priceLevelCode is JsonObject) {
                val priceLevelCodeObject = priceLevelCode
                val metadata = priceLevelCodeObject
                // Both spellings of the flag are accepted, and "Hidden" wins over "hidden".
                val hidden = metadata["Hidden"] ?: metadata["hidden"]
                val isHidden = hidden?.jsonPrimitive?.boolean ?: false

                // The default value comes from the first Values entry's "Value". It stays null
                // when Values is missing, empty or not an array.
                val values = metadata["Values"] as? JsonArray
                val defaultObj = values?.firstOrNull() as? JsonObject
                val value = defaultObj?.get("Value")?.jsonPrimitive?.content

                requiredOptions +=
                    ProductNumberOption(
                        initialData = value,
                        actualData = value,
                        isEnabled = true,
                        isVisible = !isHidden,
                    )
            } else if (priceLevelCode is JsonNull) {
                requiredOptions += ProductNumberOption(isVisible = true)
            } else if (priceLevelCode is JsonPrimitive) {
                val value = priceLevelCode.jsonPrimitive.content
                requiredOptions +=
                    ProductNumberOption(
                        initialData = value,
                        actualData = value,
                        isEnabled = true,
                        isVisible = true,
                    )
            }
        }

        // The allowed counts are each child's first persons entry, distinct and sorted ascending.
        // For example, children with [2], [1], [2, 5] and none give [1, 2].
        if (customOptionsRequired.containsKey("Persons")) {
            requiredOptions +=
                PassengerCountProductOption(
                    availableNumberOfPassengers =
                        blueprint.childProducts
                            .filter { childProduct -> !childProduct.persons.isNullOrEmpty() }
                            .mapNotNull { childProduct -> childProduct.persons?.first() }
                            .distinct()
                            .sorted(),
                )
        }

        if (customOptionsRequired.containsKey("OriginStop")) {
            // The null check has to come before the cast, because casting JsonNull to JsonObject?
            // throws. Any other primitive value still throws at the cast.
            if (customOptionsRequired["OriginStop"] is JsonNull) {
                requiredOptions += StartStopProductOption(isFixed = true)
            } else {
                val jsonObj = customOptionsRequired["OriginStop"] as JsonObject?
                // An object without a "Hidden" entry adds no option
                val isHidden =
                    jsonObj != null &&
                        (!jsonObj.containsKey("Hidden") || jsonObj["Hidden"]?.jsonPrimitive?.boolean == true)
                if (!isHidden) {
                    val startStopOption =
                        StartStopProductOption(
                            isFixed = true,
                        )

                    (jsonObj?.get("Filter") as JsonObject?)?.let { startStopOption.filter = it.toStringMap() }
                    requiredOptions.add(startStopOption)
                }
            }
        }

        if (customOptionsRequired.containsKey("DestinationStop")) {
            // As with OriginStop, an explicit null adds an option, and a primitive value makes the
            // cast throw.
            if (customOptionsRequired["DestinationStop"] is JsonNull) {
                requiredOptions += EndStopProductOption(isFixed = true)
            } else {
                val jsonObj = customOptionsRequired["DestinationStop"] as JsonObject?
                // An object without a "Hidden" entry adds no option
                val isHidden =
                    jsonObj != null &&
                        (!jsonObj.containsKey("Hidden") || jsonObj["Hidden"]?.jsonPrimitive?.boolean == true)
                if (!isHidden) {
                    requiredOptions += EndStopProductOption(isFixed = true)
                }
            }
        }

        if (customOptionsRequired.containsKey("ValidFrom")) {
            // ValidFrom must be an object. JsonNull or a primitive makes this cast throw.
            val obj = customOptionsRequired["ValidFrom"] as JsonObject
            val hidden = obj["Hidden"] ?: obj["hidden"]
            val isHidden = hidden?.jsonPrimitive?.boolean ?: false
            val type =
                if (obj.containsKey("Type")) {
                    obj["Type"]!!.jsonPrimitive.content
                } else {
                    null
                }
            val preSaleInt: Int?
            var useSameDay: Boolean
            if (obj.containsKey("PreSale")) {
                // A trailing "d" is stripped before parsing, so "14d" becomes 14 and gives
                // plusTime(14). Unparseable text, including "now", leaves no upper bound.
                preSaleInt =
                    obj["PreSale"]!!
                        .jsonPrimitive
                        .content
                        .replace("d", "")
                        .toIntOrNull()
                useSameDay = "now" == obj["PreSale"]!!.jsonPrimitive.content
            } else {
                preSaleInt = null
                useSameDay = false
            }
            // A single timestamp is captured so that value, minimum and default agree within one
            // option.
            val nowDateTime = DateTime()
            if (useSameDay) {
                requiredOptions += DateTimeProductOption.createFixedNowOption(isVisible = !isHidden)
            } else {
                // A missing or unrecognised Type falls through to a week option built by the
                // factory.
                val option =
                    when (type) {
                        "date" ->
                            DateTimeProductOption(
                                optionKey = "DateTime",
                                type = DateTimeProductOption.DateTimeOptionType.FIXED_TIME,
                                isVisible = false,
                                isEnabled = true,
                                isOptional = false,
                                actualData = nowDateTime,
                                earliestDate = nowDateTime,
                                initialData = nowDateTime,
                                latestDate = preSaleInt?.let { DateTime().plusTime(it) },
                            )
                        "week" -> {
                            // For weeks, value, minimum, default and weekStart all use the start
                            // of the current week, and the pre-sale bound counts from there.
                            val startOfWeek = nowDateTime.withStartOfWeek()
                            DateTimeProductOption(
                                optionKey = "DateTime",
                                type = DateTimeProductOption.DateTimeOptionType.WEEK,
                                isVisible = false,
                                isEnabled = true,
                                isOptional = false,
                                actualData = startOfWeek,
                                earliestDate = startOfWeek,
                                initialData = startOfWeek,
                                latestDate = preSaleInt?.let { startOfWeek.plusTime(it) },
                                fixedTime = startOfWeek,
                            )
                        }
                        "month" ->
                            DateTimeProductOption(
                                optionKey = "DateTime",
                                type = DateTimeProductOption.DateTimeOptionType.MONTH_YEAR,
                                isVisible = false,
                                isEnabled = true,
                                isOptional = false,
                                actualData = nowDateTime,
                                earliestDate = nowDateTime,
                                initialData = nowDateTime.withFirstDayOfMonth(),
                                latestDate = preSaleInt?.let { nowDateTime.plusTime(it) },
                            )
                        else ->
                            DateTimeProductOption.createWeekOption(
                                fixedTime = nowDateTime,
                                actualData = nowDateTime,
                                earliestDate = nowDateTime,
                                initialData = nowDateTime,
                                latestDate = preSaleInt?.let { nowDateTime.plusTime(it) },
                            )
                    }

                requiredOptions += option
            }
        }

        // There is no containsKey check here. A missing key yields null, which matches neither
        // branch and adds nothing. An explicit null adds a default option, and a primitive adds
        // nothing.
        val validUntilElement = customOptionsRequired["ValidUntil"]
        if (validUntilElement is JsonObject) {
            val hidden = validUntilElement["Hidden"] ?: validUntilElement["hidden"]
            val isHidden = hidden?.jsonPrimitive?.boolean ?: false
            requiredOptions +=
                ValidUntilProductOption(
                    isVisible = !isHidden,
                )
        } else if (validUntilElement is JsonNull) {
            requiredOptions += ValidUntilProductOption()
        }

        if (customOptionsRequired.containsKey("RelationId")) {
            val jsonElement = customOptionsRequired["RelationId"]
            // An explicit null adds an editable option. An object adds one unless Hidden is true.
            // A primitive value makes the cast throw.
            if (jsonElement !is JsonNull) {
                val jsonObj = jsonElement as JsonObject?
                val isHidden = jsonObj?.get("Hidden")?.jsonPrimitive?.boolean == true
                if (!isHidden) {
                    requiredOptions +=
                        RelationIdValueProductionOption(
                            isEnabled = true,
                        )
                }
            } else {
                requiredOptions +=
                    RelationIdValueProductionOption(
                        isEnabled = true,
                    )
            }
        }

        // Any value adds a visible option, and a Hidden flag here is not read.
        if (customOptionsRequired.containsKey("OriginZoneName")) {
            requiredOptions +=
                OriginZoneNameProductOption(isVisible = true)
        }

        // Any value adds a visible option, and a Hidden flag here is not read.
        if (customOptionsRequired.containsKey("OriginZoneId")) {
            requiredOptions += OriginZoneIdProductOption(isVisible = true)
        }

        if (customOptionsRequired.containsKey("DestinationZoneName")) {
            // An explicit null adds a visible option, an object adds one unless its Hidden is
            // true, and a primitive makes the cast throw.
            if (customOptionsRequired["DestinationZoneName"] !is JsonNull) {
                val jsonObj = customOptionsRequired["DestinationZoneName"] as JsonObject?
                val isHidden = jsonObj?.get("Hidden")?.jsonPrimitive?.boolean == true
                if (!isHidden) {
                    requiredOptions +=
                        TargetZoneNameProductOption(isVisible = true)
                }
            } else {
                requiredOptions += TargetZoneNameProductOption(isVisible = true)
            }
        }

        if (customOptionsRequired.containsKey("DestinationZoneId")) {
            // Same rules as DestinationZoneName: null adds, an object adds unless Hidden is true,
            // and a primitive throws.
            if (customOptionsRequired["DestinationZoneId"] !is JsonNull) {
                val jsonObj = customOptionsRequired["DestinationZoneId"] as JsonObject?
                val isHidden = jsonObj?.get("Hidden")?.jsonPrimitive?.boolean == true
                if (!isHidden) {
                    requiredOptions +=
                        TargetZoneIdProductOption(isVisible = true)
                }
            } else {
                requiredOptions += TargetZoneIdProductOption(isVisible = true)
            }
        }

        // An object takes its default from the first Values entry. Any other value, including
        // null, adds an empty editable option.
        if (customOptionsRequired.containsKey("EavCode")) {
            val eavCodeElement = customOptionsRequired["EavCode"]
            if (eavCodeElement is JsonObject) {
                val eavObject = eavCodeElement

                val hidden = eavObject["Hidden"] ?: eavObject["hidden"]
                val isHidden = hidden?.jsonPrimitive?.boolean ?: false

                val selectedValue =
                    ((eavObject["Values"] as? JsonArray)
                        ?.firstOrNull() as? JsonObject)
                        ?.get("Value")
                        ?.jsonPrimitive
                        ?.content

                requiredOptions +=
                    EavCodeProductOption(
                        initialData = selectedValue,
                        actualData = selectedValue,
                        isVisible = !isHidden,
                    )
            } else {
                requiredOptions +=
                    EavCodeProductOption(
                        isEnabled = true,
                        isVisible = true,
                    )
            }
        }

        if (customOptionsRequired.containsKey("AreaChoice")) {
            val areaChoice = customOptionsRequired["AreaChoice"]
            if (areaChoice is JsonObject) {
                val areaChoiceObject = areaChoice

                val hidden = areaChoiceObject["Hidden"] ?: areaChoiceObject["hidden"]
                val isHidden = hidden?.jsonPrimitive?.boolean ?: false

                val selectedValue =
                    ((areaChoiceObject["Values"] as? JsonArray)
                        ?.firstOrNull() as? JsonObject)
                        ?.get("Value")
                        ?.jsonPrimitive
                        ?.content

                requiredOptions +=
                    AreaChoiceProductOption(
                        initialData = selectedValue,
                        actualData = selectedValue,
                        isEnabled = true,
                        isVisible = !isHidden,
                    )
            } else {
                // A primitive value becomes the default. An array makes jsonPrimitive throw.
                val value = areaChoice?.jsonPrimitive?.content

                requiredOptions +=
                    AreaChoiceProductOption(
                        initialData = value,
                        actualData = value,
                        isEnabled = true,
                        isVisible = true,
                    )
            }
        }

        // An object takes its default from the first Values entry. Anything else adds an empty
        // visible option.
        if (customOptionsRequired.containsKey("ProductNumber")) {
            val productNumber = customOptionsRequired["ProductNumber"]
            if (productNumber is JsonObject) {
                val productNumberObject = productNumber

                val hidden = productNumberObject["Hidden"] ?: productNumberObject["hidden"]
                val isHidden = hidden?.jsonPrimitive?.boolean ?: false

                val selectedValue =
                    ((productNumberObject["Values"] as? JsonArray)
                        ?.firstOrNull() as? JsonObject)
                        ?.get("Value")
                        ?.jsonPrimitive
                        ?.content

                requiredOptions +=
                    ProductNumberOption(
                        initialData = selectedValue,
                        actualData = selectedValue,
                        isEnabled = true,
                        isVisible = !isHidden,
                    )
            } else {
                requiredOptions +=
                    ProductNumberOption(isVisible = true)
            }
        }

        // The value is not read. The option is always hidden.
        if (customOptionsRequired.containsKey("RouteAreas")) {
            requiredOptions += RouteAreasProductOption(isVisible = false)
        }

        if (customOptionsRequired.containsKey("OriginStopTariffAuthorityAssignedId")) {
            // The value must be an object. Casting JsonNull or a primitive to JsonObject? throws.
            // Both "Hidden" and "hidden" are read, and the capitalised key wins.
            val authorityAssignedIdElement = customOptionsRequired["OriginStopTariffAuthorityAssignedId"] as JsonObject?
            val hidden = authorityAssignedIdElement?.get("Hidden") ?: authorityAssignedIdElement?.get("hidden")
            val isHidden = hidden?.jsonPrimitive?.boolean ?: false
            requiredOptions +=
                OriginStopTariffAuthorityAssignedIdProductOption(isVisible = !isHidden, isEnabled = true)
        }

        if (customOptionsRequired.containsKey("TicketHolder")) {
            val ticketHolder = customOptionsRequired["TicketHolder"]
            if (ticketHolder is JsonObject) {
                val ticketHolderObject = ticketHolder

                val hidden = ticketHolderObject["Hidden"] ?: ticketHolderObject["hidden"]
                val isHidden = hidden?.jsonPrimitive?.boolean ?: false

                // Count defaults to 1. A non-integer Count throws.
                val allowedCount = ticketHolderObject["Count"]?.jsonPrimitive?.int ?: 1

                // Attributes must be an array of primitives when present, and the list stays null
                // when it is absent.
                val allowedAttributes =
                    (ticketHolderObject["Attributes"] as JsonArray?)
                        ?.map { it.jsonPrimitive.content }

                requiredOptions +=
                    PassengerInfoProductOption(
                        isVisible = !isHidden,
                        numberOfPassengers = allowedCount,
                        attributes = allowedAttributes,
                    )
            } else {
                requiredOptions += PassengerInfoProductOption()
            }
        }

        // The value is not read. The option is always hidden and mandatory.
        if (customOptionsRequired.containsKey("ExtraTariffArea")) {
            requiredOptions +=
                ExtraTariffAreasProductOption(
                    isVisible = false,
                    isOptional = false,
                )
        }

        return requiredOptions
    }

    /**
     * This hook defaults every product to a price of 0.0.
     */
    protected open fun getDefaultPrice(blueprint: ParentProductBlueprint): Price = Price(total = 0.toDouble())

    protected open fun createEmptyBlueprint(blueprint: ParentProductBlueprint): JsonObject =
        mutableMapOf<String, String>().toJsonObject()

    /**
     * A null link returns an error without any request. Otherwise the single response is turned
     * into products.
     */
    suspend fun generateProductList(
        productLink: String?,
        restricted: Boolean = false,
    ): Pair<List<Product>?, TicketingError?> {
        if (productLink == null) {
            val error = TicketingError(ErrorCode.InternalError.code, "No URL provided for product list")
            return Pair(null, error)
        }
        val productListRequestResponse = ProductListModule.requestProductList(productLink)
        // Every failure is expected to be an TicketingException. Any other throwable type makes this
        // cast throw.
        val error =
            productListRequestResponse.fold(
                onSuccess = { null },
                onFailure = { (it as TicketingException).error },
            )
        val response =
            productListRequestResponse.fold(
                onSuccess = { it },
                onFailure = { null },
            )

        // Exactly one side of the pair is non-null. The fallback error covers a success that
        // carried no response.
        return if (error == null && response != null) {
            Pair(buildProducts(response.products, restricted), null)
        } else {
            Pair(
                null,
                error
                    ?: TicketingError(
                        ErrorCode.InternalError.code,
                        "DirectProductListRequest Response was empty",
                    ),
            )
        }
    }

    /**
     * Same flow as generateProductList, but builds trip-result products.
     */
    suspend fun generateProductListForTripResults(productLink: String?): Pair<List<Product>?, TicketingError?> {
        if (productLink == null) {
            val error = TicketingError(ErrorCode.InternalError.code, "No URL provided for product list")
            return Pair(null, error)
        }
        val productListRequestResponse = ProductListModule.requestProductList(productLink)
        val error =
            productListRequestResponse.fold(
                onSuccess = { null },
                onFailure = { (it as TicketingException).error },
            )
        val response =
            productListRequestResponse.fold(
                onSuccess = { it },
                onFailure = { null },
            )

        return if (error == null && response != null) {
            Pair(buildTripResultProducts(response.products), null)
        } else {
            Pair(
                null,
                error
                    ?: TicketingError(
                        ErrorCode.InternalError.code,
                        "TripResultsProductListRequest Response was empty",
                    ),
            )
        }
    }
}
