/*
 * Checks and prepares products for the SWT tariff. It builds SWT product options from a blueprint
 * JSON object, matches a product form to a product by its station id, and loads ticket details for
 * a product's active child. Its two main paths both fetch origin–destination relations from the
 * EFA network provider. validateTicketCredit uses them to fill the relation, price level and route
 * area options; resolveProduct uses them to rebuild the route areas option of a resolved product.
 * validateTicketCredit keeps a copy of the last product it checked in currentProduct, so each call
 * depends on the previous one. When the stops differ from that copy, it clears the relation and
 * route selections.
 */
package ticketing.validator

import ticketing.ProductDescription
import ticketing.Product
import ticketing.data.ProductDataForm
import app.device.DateTime
import app.ticketing.extensions.ProductOptionCollector
import app.ticketing.extensions.asSequence
import app.solvatix.OptionsParser
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import model.Efa
import shop.provider.DefaultTicketingEfaNetworkProvider
import http.PersonalizationBackend
import http.ShopBackend
import ticketing.blueprint.ParentProductBlueprint
import ticketing.data.LoginParameters
import ticketing.error.ErrorCode
import ticketing.error.TicketingError
import ticketing.shop.ShoppingCart
import ticketing.ChildProduct
import ticketing.DateTimeProductOption
import ticketing.EndStopProductOption
import ticketing.Price
import ticketing.PriceLevelProductionOption
import ticketing.ProductOption
import ticketing.RelationIdRelationsForOrigDestProductOption
import ticketing.RouteAreasProductOption
import ticketing.StartStopProductOption

/**
 * One instance carries currentProduct across calls, so results of validateTicketCredit depend on
 * the order in which products are validated on the same instance.
 */
class SwtTariffValidator : TariffValidator() {
    /**
     * The fixed tariff prefix "SWT", returned through tariffPrefix.
     */
    private val validatorName = "SWT"
    override val tariffPrefix: String
        get() = validatorName

    /**
     * Each parser call returns an option or null, and only non-null options are appended, so the
     * list order is fixed: start stop, destination, route areas (and possibly relation), price
     * level, valid from, origin zone id and name, destination zone id and name, product number,
     * ticket holder. A null tariffContainer passes a null tariff to OptionsParser.create.
     */
    override fun createProductOptions(
        tariffContainer: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        provideActualValues: Boolean
    ): List<ProductOption> {
        val options = mutableListOf<ProductOption>()
        val ops = OptionsParser.create(tariffContainer?.tariff)

        ops.startStopOption(blueprintListObject)?.let {
            options.add(it)
        }

        ops.destinationStopOption(blueprintListObject)?.let {
            options.add(it)
        }

        ops.routeAreasOption(blueprintListObject)?.let {
            options.add(it)

            //SWT Relation option:
            val routeOptions = blueprintListObject["RouteAreas"]!!.jsonObject
            val type = routeOptions["Type"]?.jsonPrimitive?.content
            // The relation option goes directly after the route areas option, and only when Type
            // is exactly "relationsfororigdest". The comparison is case-sensitive.
            if (type == "relationsfororigdest") {
                options.add(RelationIdRelationsForOrigDestProductOption())
            }
        }

        // The container's child products are passed on to the price level parser; a null container
        // passes null.
        ops.priceLevelOption(blueprintListObject, tariffContainer?.childProducts)?.let {
            options.add(it)
        }

        // provideActualValues reaches only the valid-from parser; all other options are parsed the
        // same way regardless.
        ops.validFromOption(blueprintListObject, provideActualValues)?.let {
            options.add(it)
        }


        ops.originZoneIdOption(blueprintListObject)?.let {
            options.add(it)
        }

        ops.originZoneNameOption(blueprintListObject)?.let {
            options.add(it)
        }

        ops.destinationZoneIdOption(blueprintListObject)?.let {
            options.add(it)
        }

        ops.destinationZoneNameOption(blueprintListObject)?.let {
            options.add(it)
        }

        ops.productNumberOption(blueprintListObject)?.let {
            options.add(it)
        }

        ops.ticketHolderOption(blueprintListObject)?.let {
            options.add(it)
        }

        return options
    }

    /**
     * An empty status yields null. Otherwise the text before the first "-" is the station id; for
     * example, "4711-2" gives "4711". A status without "-" is used whole. The first product whose
     * efaId equals that id and whose tariff equals the prefix, ignoring case, is returned.
     */
    override fun findMatchingProduct(
        productDataForm: ticketing.data.Product,
        productList: List<Product>,
        forceUpdate: Boolean
    ): Product? {

        if (productDataForm.status.isEmpty()) {
            return null
        }

        val stationId = productDataForm.status.split("-")[0]

        return productList.find {
            it.efaId == stationId && it.tariff.equals(getTariffPrefix(), true)
        }
    }

    /**
     * Returns the first error met, or null. Either path leaves the product with an active child
     * carrying ticket details and a price.
     */
    override suspend fun checkTicketCredits(
        product: Product,
        force: Boolean,
        efa: Efa?,
        shopBackend: ShopBackend,
        loginParameters: LoginParameters,
        shopCart: ShoppingCart
    ): TicketingError? {
        //activate "main" child product
        var activeChildResult: Pair<ChildProduct?, TicketingError?>? = null

        // The else branch runs only for a forced check on a product without child products; every
        // other case goes through child selection.
        if (!force || product.childProducts.isNotEmpty()) {

            // The `is DateTimeProductOption?` test also matches null elements; the option found
            // supplies the date for the ticket details request.
            val dateOption =
                ProductOptionCollector(product).asSequence().find { option -> option is DateTimeProductOption? } as DateTimeProductOption?

            if (force || product.activeChildProduct == null) {

                // A child is looked up when forced or when none is active yet, and an error from
                // that lookup ends the check at once.
                activeChildResult = findActiveChildProduct(product = product)

                if (activeChildResult?.second != null) {
                    return activeChildResult.second
                }
            }


            // A forced check must find an active child; otherwise NotValidCombination is returned
            // with an empty message.
            if (force && activeChildResult?.first == null) {
                return TicketingError(
                    ErrorCode.NotValidCombination.code,
                    message = ""
                )
            }

            service.debug { "activechild result=${activeChildResult?.first}" }

            //refresh the ticket details unless a forced check found the same active child again
            if (!force || product.activeChildProduct?.efaId != activeChildResult?.first?.efaId) {
                // For example, an unforced call on a product whose active child is A reloads A's
                // details. A forced call, or one with no active child, uses the child just found,
                // and if none was found, returns NotValidCombination.
                val tempActiveChild = if (!force && product.activeChildProduct != null) {
                    product.activeChildProduct
                } else {
                    activeChildResult?.first ?: return TicketingError(
                        ErrorCode.NotValidCombination.code,
                        message = ""
                    )
                }

                service.debug { "tempactivechild !=null ->${tempActiveChild != null}" }
                // This branch needs a non-null efa; the date falls back to a default DateTime()
                // when no date option resolves one.
                val result =
                    DefaultTicketingEfaNetworkProvider(efa = efa!!).requestTicketDetails(
                        tariff = product.tariff.orEmpty(),
                        ticketId = tempActiveChild!!.efaId,
                        date = dateOption?.resolveDateTime() ?: DateTime()
                    )
                // On a request error the product is left unchanged.
                if (result.second != null) {
                    return result.second
                }

                // The detail is stored on the product and on a copy of the child, whose price is
                // priceBrutto, or 0.0 when the detail or its price is missing.
                product?.mainTicketDetail = result.first
                product?.activeChildProduct =
                    tempActiveChild.copy(
                        price = Price(result.first?.priceBrutto ?: 0.0),
                        ticketDetail = result.first
                    )
            }
        } else {
            // The product itself serves as its active child, reusing its main ticket detail; a
            // price is set only when that detail has priceBrutto.
            product.activeChildProduct = ChildProduct(
                efaId = product.efaId,
                name = product.name,
                ticketDetail = product.mainTicketDetail
            )
            if (product.mainTicketDetail?.priceBrutto != null) {
                product.activeChildProduct!!.price = Price(product.mainTicketDetail!!.priceBrutto)
            }
        }

        // Remaining credits are checked only for products with more than one credit and an active
        // child; this path also needs a non-null efa.
        if (product?.activeChildProduct != null && product.totalCredit > 1) {

            checkRemainingCredits(
                product,
                efa!!,
                shopBackend,
                loginParameters,
                shopCart
            )

        }
        return null
    }

    /**
     * Copy of the product from the last forced validation that reached its end; its stops are
     * compared on the next call to detect a changed route.
     */
    private var currentProduct: Product? = null

    /**
     * The permission check runs first whenever login parameters are given, even if forceCheck is
     * false. A non-forced call stops after that with null, and no relation work is done.
     */
    override suspend fun validateTicketCredit(
        product: Product,
        forceCheck: Boolean,
        backend: PersonalizationBackend?,
        selectedEfa: Efa?,
        loginParameters: LoginParameters?
    ): TicketingError? {

        if (loginParameters != null) {
            checkPermission(product, loginParameters, backend)
                ?.let { return it }
        }

        if (!forceCheck) {
            return null
        }

        val dateOption =
            ProductOptionCollector(product).asSequence().find { option -> option is DateTimeProductOption? } as DateTimeProductOption?

        val startStopOption =
            ProductOptionCollector(product).asSequence()
                .find { option -> option is StartStopProductOption? } as StartStopProductOption?

        val endStopOption = ProductOptionCollector(product).asSequence()
            .find { option -> option is EndStopProductOption? } as EndStopProductOption?

        val priceLevelOption =
            ProductOptionCollector(product).asSequence()
                .find { option -> option is PriceLevelProductionOption? } as PriceLevelProductionOption?

        val relationForOrigDestOption =
            ProductOptionCollector(product).asSequence()
                .find { option -> option is RelationIdRelationsForOrigDestProductOption? } as RelationIdRelationsForOrigDestProductOption?

        val routeAreasOption =
            ProductOptionCollector(product).asSequence()
                .find { option -> option is RouteAreasProductOption? } as RouteAreasProductOption?

        val startStop = startStopOption?.actualStop ?: return null
        // A missing start or end stop ends validation with null, not an error, and leaves
        // currentProduct untouched.
        val endStop = endStopOption?.typedActualData ?: return null
        // Without a selected date a default DateTime() is used for the relation request.
        val date = dateOption?.actualDateTime ?: DateTime()

        //alte stopIds merken zur berechnungkorrektur:
        if (currentProduct != null) {
            // The old stops are read from the stored copy's options. A change in either stop
            // clears the relation list and the price level, relation and route selections, and the
            // emptied list makes the request below run again.
            val oldStartStopOption =
                currentProduct!!.options.asSequence()
                    .find { option -> option is StartStopProductOption } as StartStopProductOption?
            val oldStartStop = oldStartStopOption?.actualStop

            val oldEndStopOption =
                currentProduct!!.options.asSequence()
                    .find { option -> option is EndStopProductOption } as EndStopProductOption?
            val oldEndStop = oldEndStopOption?.typedActualData
            if (oldStartStop != startStop || oldEndStop != endStop) {
                relationForOrigDestOption?.availableDataList = emptyList()
                relationForOrigDestOption?.setActualData(null)
                priceLevelOption?.setActualData(null)
                routeAreasOption?.setActualData(null)
            }
        }

        // Identical start and end stops cannot form a relation.
        if (startStop == endStop) {
            return ticketing.error.TicketingError.of(ticketing.error.ErrorCode.NotValidCombination)
        }

        // Relations are requested only while the list is empty: on the first validation, after a
        // stop change, or after an earlier empty result. Otherwise the cached list and the user's
        // choice are kept.
        if (relationForOrigDestOption != null && relationForOrigDestOption.availableDataList.isEmpty()) {
            var result = DefaultTicketingEfaNetworkProvider(efa = selectedEfa!!).requestRelationsForOrigDest(
                startStop.id,
                endStop.id,
                product.tariff!!,
                product.efaId,
                dateTime = date
            )

            if (result.second != null) {
                return result.second
            }

            val rodResponse = result.first

            // A missing response or an empty ticket list counts as an invalid combination, and the
            // option stays empty.
            if (rodResponse == null || rodResponse.tickets.isEmpty()) {
                service.warn { "RELATIONSFORORIGDEST returned no results!" }
                return ticketing.error.TicketingError.of(ticketing.error.ErrorCode.NotValidCombination)
            }

            // Duplicates are dropped. For example, a relation costing 5.0 without via areas sorts
            // ahead of one costing 3.0 with via areas. Among relations with or without via areas
            // alike, the lower price comes first.
            relationForOrigDestOption.availableDataList =
                rodResponse.tickets.map {
                    ticketing.data.RelationForOrigDest(
                        it.priceLevel,
                        it.ticket.total,
                        it.startZones.map {
                            ticketing.data.RelationArea(it.id, it.name)
                        },
                        it.viaZones.map {
                            ticketing.data.RelationArea(it.id, it.name)
                        },
                        it.endZones.map {
                            ticketing.data.RelationArea(it.id, it.name)
                        },
                    )
                }.distinct().sortedWith { first, second ->
                    // relations without via areas first, then by price
                    when {
                        first.viaAreas.isEmpty() && second.viaAreas.isNotEmpty() -> -1
                        second.viaAreas.isEmpty() && first.viaAreas.isNotEmpty() -> 1
                        else -> first.price.compareTo(second.price)
                    }
                }

            // The previous choice is cleared after every reload, and a relation is picked
            // automatically only when exactly one exists.
            relationForOrigDestOption.setActualData(null)

            if (relationForOrigDestOption.availableDataList.size == 1) {
                relationForOrigDestOption.setActualData(relationForOrigDestOption.availableDataList.single())
            }
        }

        // The selected relation, chosen by the user or automatically, drives the price level and
        // route areas.
        var rod = relationForOrigDestOption?.actualData
        if (rod != null) {
            // If no available level matches the relation's price level, the price level selection
            // becomes null.
            priceLevelOption?.setActualData(
                priceLevelOption.availablePriceLevels?.find { pl -> pl.value == rod.priceLevel }
            )

            routeAreasOption?.let {
                routeAreasOption.setActualData(
                    buildList {
                        // Each group joins its areas as "id name" with " / ". For example, zones
                        // 10 Nord and 11 Ost give "10 Nord / 11 Ost". The via entry is added only
                        // when there are via areas, so the list has two or three entries.
                        val startAreas =
                            rod.startAreas.joinToString(" / ") { ra -> "${ra.areaId} ${ra.areaName}" }

                        val viaAreas = rod.viaAreas.joinToString(" / ") { ra -> "${ra.areaId} ${ra.areaName}" }

                        val endAreas = rod.endAreas.joinToString(" / ") { ra -> "${ra.areaId} ${ra.areaName}" }

                        add(
                            ticketing.data.RelationArea(
                                areaName = startAreas
                            )
                        )
                        if (viaAreas.isNotEmpty()) {
                            add(
                                ticketing.data.RelationArea(
                                    areaName = viaAreas
                                )
                            )
                        }
                        add(
                            ticketing.data.RelationArea(
                                areaName = endAreas
                            )
                        )
                    }
                )
            }
        }

        // The copy is stored for the next call's stop comparison. The selected child is then
        // cleared, so selectMatchingChildProduct chooses again from the updated options.
        currentProduct = product.copy()
        product.selectedChild = null

        selectMatchingChildProduct(product)

        return null
    }

    /**
     * Extends the parent resolution. On success, the route areas option is replaced with areas
     * derived from the relation that best fits the form's zone groups.
     */
    override suspend fun resolveProduct(
        productForm: ticketing.data.Product,
        products: List<Product>,
        cartProducts: Map<String, ProductDescription>,
        selectedEfa: Efa?
    ): Pair<Product?, ticketing.error.TicketingError?> {

        val parentResult = super.resolveProduct(
            productForm, products, cartProducts, selectedEfa
        )

        // Parent errors, or a missing product, are passed through unchanged.
        if (parentResult.first != null && parentResult.second == null) {
            val product = parentResult.first!!
            // Without a route areas option or both stops, the parent's result is returned as is,
            // with no request made.
            val routeAreasOption =
                ProductOptionCollector(product).asSequence()
                    .find { option -> option is RouteAreasProductOption } as RouteAreasProductOption? ?: return parentResult

            val startStopOption =
                ProductOptionCollector(product).asSequence()
                    .find { option -> option is StartStopProductOption } as StartStopProductOption?

            val startStop = startStopOption?.actualStop ?: return parentResult

            val endStopOption = ProductOptionCollector(product).asSequence()
                .find { option -> option is EndStopProductOption } as EndStopProductOption?

            val endStop = endStopOption?.typedActualData ?: return parentResult

            // The product's tariff and efaId are passed, as in validateTicketCredit.
            val result = DefaultTicketingEfaNetworkProvider(efa = selectedEfa!!).requestRelationsForOrigDest(
                startStop.id,
                endStop.id,
                product.tariff!!,
                product.efaId,
                dateTime = productForm.start ?: DateTime()
            )

            // Only a response without error and with at least one ticket is used to build route
            // areas.
            if (result.second == null && result.first != null && result.first?.tickets?.isNotEmpty() == true) {
                // The form's nested zone-id groups are flattened into one list; a null groups
                // value gives an empty list.
                val groups = (productForm.groups ?: emptyList()).flatten()

                // Only tickets whose priceLevel equals the form's currency are considered, and the
                // one with the most zones found in the groups wins; maxByOrNull keeps the first on
                // ties. For example, with groups [[1,2],[3]], zones start 1 and end 3 score 2 and
                // beat start 1, via 4, end 5 scoring 1. No ticket at that level gives
                // NotValidCombination.
                val relationTicket = result.first!!.tickets.filter { it.priceLevel == productForm.currency }.maxByOrNull {
                    it.startZones.count { groups.contains(it.id) } + it.viaZones.count { groups.contains(it.id) } + it.endZones.count { groups.contains(it.id) }
                } ?: return Pair(null, TicketingError.of(ErrorCode.NotValidCombination))

                // Route areas are built in the same start, optional via, end format as in
                // validateTicketCredit.
                val routeAreas = buildList {
                    val startAreas =
                        relationTicket.startZones.joinToString(" / ") { "${it.id} ${it.name}" }

                    val viaAreas = relationTicket.viaZones.joinToString(" / ") { "${it.id} ${it.name}" }

                    val endAreas = relationTicket.endZones.joinToString(" / ") { "${it.id} ${it.name}" }

                    add(
                        ticketing.data.RelationArea(
                            areaName = startAreas
                        )
                    )
                    if (viaAreas.isNotEmpty()) {
                        add(
                            ticketing.data.RelationArea(
                                areaName = viaAreas
                            )
                        )
                    }
                    add(
                        ticketing.data.RelationArea(
                            areaName = endAreas
                        )
                    )
                }

                // The built areas become both initial and actual data of the new option.
                var newRouteAreasOption =
                    routeAreasOption.copy(initialData = routeAreas, actualData = routeAreas)

                // The replacement keeps the option's position in configurableOptions; if no route
                // areas option is there, the list stays as it was.
                var newConfigurableOptions = product.configurableOptions.toMutableList().apply {
                    val index = indexOfFirst { it is RouteAreasProductOption }

                    if (index != -1) {
                        removeAt(index)
                        add(index, newRouteAreasOption)
                    }
                }

                // A copy of the product carries the new options and is returned without error.
                val newProduct = product.copy(configurableOptions = newConfigurableOptions)

                return Pair(newProduct, null)
            }


            // A request error is returned as is; a response with no tickets becomes
            // NotValidCombination, with no product.
            return Pair(null, result.second ?: TicketingError.of(ErrorCode.NotValidCombination))
        } else {
            return parentResult
        }
    }
}
