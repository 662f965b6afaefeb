/*
 * Validates products for the "MVV" tariff prefix. It builds product options from a blueprint JSON
 * object, finds the product that matches submitted form data through the efaId at the start of its
 * status, and prices the active child product with an EFA ticket-details request. It also checks
 * that the zones of the selected start stop fit the chosen price level. Results are written back
 * onto the Product: setUpActiveChildProduct sets mainTicketDetail and activeChildProduct, and
 * validateProduct fills the origin zone options.
 */
package ticketing.validator

import ticketing.data.ProductDataForm
import app.device.DateTime
import app.solvatix.OptionsParser
import http.PersonalizationBackend
import http.ShopBackend
import kotlinx.serialization.json.JsonObject
import model.Efa
import shop.provider.DefaultTicketingEfaNetworkProvider
import ticketing.blueprint.ParentProductBlueprint
import ticketing.data.LoginParameters
import ticketing.error.ErrorCode
import ticketing.error.TicketingError
import ticketing.shop.ShoppingCart
import ticketing.ChildProduct
import ticketing.DateTimeProductOption
import ticketing.OriginZoneIdProductOption
import ticketing.OriginZoneNameProductOption
import ticketing.Price
import ticketing.PriceLevelProductionOption
import ticketing.Product
import ticketing.ProductOption
import ticketing.StartStopProductOption

class MVVTariffValidator : TariffValidator() {

    private val tariffCode = "MVV"

    override val tariffPrefix: String
        get() = tariffCode

    override fun createProductOptions(
        blueprint: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        commercials: Boolean,
    ): List<ProductOption> {
        val productOptions = mutableListOf<ProductOption>()
        // The parser is created from the blueprint's tariff, which is null when no blueprint is
        // given.
        val parser = OptionsParser.create(blueprint?.tariff)

        // Each parser call may return null, and that option is then left out; the options that are
        // present are added in a fixed order: start/stop, valid-from, product number, price level,
        // ticket holder.
        parser.startStopOption(blueprintListObject)?.let {
            productOptions.add(it)
        }

        parser.validFromOption(blueprintListObject, commercials)?.let {
            productOptions.add(it)
        }

        parser.productNumberOption(blueprintListObject)?.let {
            productOptions.add(it)
        }

        parser.priceLevelOption(blueprintListObject, blueprint?.childProducts)?.let {
            productOptions.add(it)
        }

        parser.ticketHolderOption(blueprintListObject)?.let {
            productOptions.add(it)
        }

        return productOptions
    }

    override fun findMatchingProduct(
        productDataForm: ticketing.data.Product,
        productList: List<Product>,
        acceptMinorFare: Boolean,
    ): Product? {
        // An empty status yields no match at all.
        return if (productDataForm.status.isNotEmpty()) {
            // the part of the status before the first "-" is the efaId of the product
            val efaId = productDataForm.status.split("-")[0]
            // For a status "123-X" the efaId is "123"; a status without "-" is used whole. The
            // first product with that efaId and a tariff equal to the prefix, ignoring case, wins.
            productList.firstOrNull {
                it.efaId == efaId &&
                        it.tariff.equals(tariffPrefix, ignoreCase = true)
            }
        } else {
            null
        }
    }

    override suspend fun setUpActiveChildProduct(
        product: Product,
        commercials: Boolean,
        efa: Efa?,
        shopBackend: ShopBackend,
        loginParameters: LoginParameters,
        shoppingCart: ShoppingCart
    ): TicketingError? {
        // The child-product path is skipped only for commercial products without children, which
        // are handled by the else branch.
        if (!commercials || product.childProducts.isNotEmpty()) {
            val validFrom = product.options.asSequence().filterIsInstance<DateTimeProductOption>().firstOrNull()
            // The child lookup runs for commercial products, or when no active child exists yet;
            // otherwise the existing active child is reused.
            val ticketChild = if (commercials || product.activeChildProduct == null) {
                findActiveChildProduct(product)
            } else null
            if (ticketChild?.second != null) {
                return ticketChild.second
            }
            // In commercial mode a lookup that finds no child is a NotValidCombination error.
            if (commercials && ticketChild?.first == null) {
                return TicketingError.fromErrorCode(ErrorCode.NotValidCombination)
            }
            logger.debug { "activechild result=${ticketChild?.first}" }
            // If the found child already has the active child's efaId, no ticket-details request
            // is made.
            if (commercials && (product.activeChildProduct?.efaId == ticketChild?.first?.efaId)) {
                // Nothing to do, the active child product already matches
            } else {
                val tmpChild =
                    if (commercials || product.activeChildProduct == null) ticketChild?.first else product.activeChildProduct
                logger.debug { "tempactivechild !=null ->${tmpChild != null}" }
                // efa must be non-null here, or the !! throws.
                val api = DefaultTicketingEfaNetworkProvider(efa!!)
                // A null tariff is sent as an empty string, and a missing valid-from option falls
                // back to a new DateTime().
                val ticketResult = api.requestTicketDetails(
                    product.tariff ?: "",
                    (tmpChild ?: return TicketingError(ErrorCode.NotValidCombination.code, "")).efaId,
                    validFrom?.resolveDateTime() ?: DateTime()
                )
                if (ticketResult.second != null)
                    return ticketResult.second
                // The child is copied rather than changed in place, with price 0.0 when the
                // details carry no gross price.
                val activeTicketChild = tmpChild.copy(
                    price = Price(ticketResult.first?.priceBrutto ?: 0.0),
                    ticketDetail = ticketResult.first
                )
                product.mainTicketDetail = ticketResult.first
                product.activeChildProduct = activeTicketChild
            }
        } else if (commercials) {
            // without child products the product itself becomes the active child product
            product.activeChildProduct = ChildProduct(
                efaId = product.efaId,
                name = product.name,
                ticketDetail = product.mainTicketDetail
            )
            // The price is set only when a gross price is known; otherwise the new child keeps its
            // default price.
            if (product.mainTicketDetail?.priceBrutto != null) {
                product.activeChildProduct!!.price = Price(product.mainTicketDetail!!.priceBrutto)
            }
        }

        // more than one credit: check the credits of the additional units
        if ((product.activeChildProduct != null) && product.totalCredit > 1) {
            // This runs on both paths whenever an active child exists, and again requires a
            // non-null efa.
            checkAndAdjustAvailableCredit(product, efa!!, shopBackend, loginParameters, shoppingCart)
        }

        // A null result means setup succeeded.
        return null
    }

    override suspend fun validateProduct(
        product: Product,
        checkStops: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efa: Efa?,
        loginParameters: LoginParameters?
    ): TicketingError? {

        // The permission check runs only when login parameters are supplied.
        if (loginParameters != null) {
            // validating the user authorization first.
            val ticketingError = checkPermission(product, loginParameters, personalizationBackend)

            if (ticketingError != null) {
                return ticketingError
            }
        }

        // Without stop checking, passing the permission check is enough.
        if (!checkStops) return null

        selectMatchingChildProduct(product)

        // A missing price level, valid-from or start/stop option, or an unselected stop, lets
        // validation pass with null.
        val priceLevelOption =
            product.options.asSequence().filterIsInstance<PriceLevelProductionOption>().firstOrNull()
                ?: return null
        val validFrom = product.options.asSequence().filterIsInstance<DateTimeProductOption>().firstOrNull()
            ?: return null
        val startStop = product.options.asSequence().filterIsInstance<StartStopProductOption>().firstOrNull()
            ?: return null
        val selectedStartOriginStop = startStop.actualStop ?: return null

        //Given zones must belong to selected ticket based on „tariffAuthority“ value.
        val api = DefaultTicketingEfaNetworkProvider(efa!!)
        // The stop's zones are requested for the valid-from time, or a new DateTime() when none is
        // set.
        val zoneResult = api.requestStopZone(null, selectedStartOriginStop.id, validFrom.actualDateTime ?: DateTime())
        if (zoneResult.second != null)
            return zoneResult.second

        val listOfMatchingZones =
            zoneResult.first?.filter { it.tariffAuthority.equals(product.tariff, ignoreCase = true) }?.mapNotNull {
                it.zones
            }
                ?.minByOrNull { it.last() }
        //The origin zone options are filled with the matching zones joined by "/".
        //If several zone lists match, the one with the lowest last zone is used.

        if (!listOfMatchingZones.isNullOrEmpty()) {
            // Both origin zone options get the same text, for example "1001/1002"; options absent
            // from the product are ignored through this?.
            product.options.asSequence().filterIsInstance<OriginZoneNameProductOption>().firstOrNull()
                .apply {
                    this?.actualData = listOfMatchingZones.joinToString("/")
                }

            product.options.asSequence().filterIsInstance<OriginZoneIdProductOption>().firstOrNull()
                .apply {
                    this?.actualData = listOfMatchingZones.joinToString("/")
                }
            // A price level without a value passes validation.
            val priceLevelRange = priceLevelOption.actualDataValue?.value ?: return null
            // 'M' becomes '0' before parsing: "5" gives 5..5, "M3" gives 0..3, three characters
            // use the first and last digit, and four characters give two two-digit bounds, so
            // "0104" gives 1..4. toInt throws on other non-digit characters.
            val min = priceLevelRange
                .replace('M', '0')
                .let {
                    when (it.length) {
                        1 -> IntRange(it.toInt(), it.toInt()) // a single digit is a range of one zone
                        2, 3 -> IntRange(it.take(1).toInt(), it.takeLast(1).toInt())
                        4 -> IntRange(it.take(2).toInt(), it.takeLast(2).toInt())
                        else -> return TicketingError.fromErrorCode(ErrorCode.NotValidCombination)
                    }
                }
            // zones start at 1000, price level ranges at 1
            val zoneFrom = listOfMatchingZones.minOf { it.toInt() - 1000 }
            val zoneTo = listOfMatchingZones.maxOf { it.toInt() - 1000 }
            // Checking only the lowest and highest zone is enough because the range is contiguous:
            // 1..3 fits "M3" (0..3) but not "2" (2..2).
            return if (min.contains(zoneFrom) && min.contains(zoneTo)) {
                null
            } else {
                logger.info { "Selected stop does not match the pricelevel value ($min)" }
                TicketingError.fromErrorCode(ErrorCode.StopIsNotMatchingThePriceLevel)
            }
        } else {
            // No zone list for the product's tariff authority means the stop is not valid for this
            // ticket.
            return TicketingError.fromErrorCode(ErrorCode.NotValidStop)
        }
    }
}
