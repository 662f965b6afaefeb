/*
 * Builds a shop Order from a ticketing Product by reading its options and its active child
 * product. generateOrder is the entry point. It looks up each option type with a fresh call to
 * collectOptions and keeps the first match of that type. It resolves stops, the requested time,
 * travellers and quota, then calls private helpers and two protected open hooks,
 * buildSpecialTicketInformation and buildPassengerNames, whose results feed the Order. The class
 * has no fields, so every call to generateOrder depends only on the product it is given. The
 * companion factory picks the generator type from a route id.
 */
package app.product

import app.device.DateTime
import app.logging.LoggerFactory
import app.ticketing.api.JourneyInfo
import app.ticketing.extensions.collectOptions
import ticketing.AreaChoiceProductOption
import ticketing.DateTimeProductOption
import ticketing.DateTimeProductOption.DateTimeOptionType
import ticketing.DeliveryTypeProductOption
import ticketing.EavCodeProductOption
import ticketing.EndStopProductOption
import ticketing.ExtraTariffAreasProductOption
import ticketing.LicensePlateProductOption
import ticketing.OriginStopTariffAuthorityAssignedIdProductOption
import ticketing.OriginZoneIdProductOption
import ticketing.OriginZoneNameProductOption
import ticketing.ParkingPlaceProductOption
import ticketing.PassengerInfoProductOption
import ticketing.PriceLevelCodeProductOption
import ticketing.PriceLevelProductionOption
import ticketing.Product
import ticketing.ProductNumberOption
import ticketing.RequiredTicketClassProductOption
import ticketing.RequiredTicketNumberProductOption
import ticketing.RouteAreasProductOption
import ticketing.StartStopProductOption
import ticketing.TargetZoneIdProductOption
import ticketing.TargetZoneNameProductOption
import ticketing.shop.CommonOption
import ticketing.shop.toEntity
import ticketing.shop.Order
import ticketing.shop.PurchaseQuotaTicket
import ticketing.shop.PurchaseTicketDetail
import ticketing.shop.PurchaseUser
import ticketing.shop.RouteArea
import ticketing.shop.SpecialTicketInformation

open class OrderGenerator {

    /**
     * Yields either an empty list or a single "TicketType" entry. The entry's value is the
     * ticketType of the first DeliveryTypeProductOption, turned into a string. If that option or
     * its actualData is missing, nothing is added.
     */
    private fun buildCommonOptions(product: Product): List<CommonOption> =
        buildList {
            product.collectOptions().filterIsInstance<DeliveryTypeProductOption>().firstOrNull()?.actualData
                ?.let { add(CommonOption("TicketType", "${it.ticketType}")) }
        }

    /**
     * Picks the order's start time. A missing option gives null. FIXED_NOW always gives the
     * current time, even when no data is set. Any other type with null data gives null. For
     * FIXED_TIME and MONTH_YEAR, the raw actualData is checked for staleness first. Other types go
     * straight to resolveDateTime.
     */
    private fun resolveRequestedTime(requestedTime: DateTimeProductOption?): DateTime? {
        if (requestedTime == null) {
            return null
        }

        if (requestedTime.type == DateTimeOptionType.FIXED_NOW) {
            return DateTime()
        } else if (requestedTime.actualData == null) {
            return null
        } else if (requestedTime.type == DateTimeOptionType.FIXED_TIME || requestedTime.type == DateTimeOptionType.MONTH_YEAR) {
            val now = DateTime()
            val requestedDateTime = requestedTime.actualData!!
            // a requested time more than 15 minutes in the past is replaced by now
            if ((now > requestedDateTime) && (now.epochSeconds - requestedDateTime.epochSeconds > 15 * 60)) {
                return DateTime()
            }
        }
        // If resolveDateTime yields null, the current time is used instead, so this path never
        // returns null.
        return requestedTime.resolveDateTime() ?: DateTime()
    }

    /**
     * Null when the product has no main ticket detail. Otherwise it is the journeys list as it
     * stands.
     */
    private fun getTravelers(product: Product): List<JourneyInfo>? =
        product.mainTicketDetail?.journeys

    /**
     * Gives the list of additional passengers, or null. It returns null when there is no passenger
     * option, when numberOfPassengers is exactly 1, when actualData is null or when the list is
     * empty. Any other count, including 0, maps every traveller, the first one included.
     */
    private fun buildLegs(product: Product): List<PurchaseUser>? {
        val passengerInfo =
            product.collectOptions().filterIsInstance<PassengerInfoProductOption>().firstOrNull() ?: return null

        val travellers = passengerInfo.takeIf { it.numberOfPassengers != 1 }?.actualData ?: return null
        return travellers
            .takeIf { it.isNotEmpty() }
            ?.map {
                it.toEntity()
            }
    }

    /**
     * Describes the quota charge for the active child product. It is only called from
     * generateOrder's quota branch, which passes the units for this purchase as allowedQuota. Both
     * activeChildProduct and its ticketDetail are force-unwrapped, so the call throws if either is
     * missing.
     */
    private fun buildLocation(product: Product, allowedQuota: Int): PurchaseQuotaTicket? {
        val chargingTicket = product.activeChildProduct!!
        val ticketDetail = chargingTicket.ticketDetail!!
        val quotaInfo = chargingTicket.quotaPurchaseInfo

        // A missing quota record counts as 0. A negative remainder is clamped, so -2 becomes 0.
        val remainingQuota = quotaInfo?.remainingQuota ?: 0
        return PurchaseQuotaTicket(
            ticketId = chargingTicket.efaId,
            grossPrice = ticketDetail.priceBrutto,
            netPrice = ticketDetail.priceNetto,
            allowedQuota = allowedQuota,
            availableQuota = remainingQuota.coerceAtLeast(0),
        )
    }


    /**
     * Gives the first traveller as the single leg, but only when numberOfPassengers is at most 1.
     * With a count of 1, the order gets a leg and buildLegs gives null. With a count of 3, the leg
     * is null and buildLegs supplies the list. With a count of 0, both can be set.
     */
    private fun getSingleLeg(product: Product): PurchaseUser? {
        val passengerInfo = product.collectOptions().filterIsInstance<PassengerInfoProductOption>().firstOrNull() ?: return null
        return passengerInfo.actualData
            ?.firstOrNull()
            ?.takeIf {
                passengerInfo.numberOfPassengers <= 1
            }
            ?.let { travellers ->
                travellers.toEntity()
            }
    }

    /**
     * Returns null only when all five values are null. Empty strings count as present and produce
     * an object.
     */
    private fun buildContactInfo(
        parkingPlaceText: String?,
        licensePlate: String?,
        ticketClass: String?,
        ticketNumber: String?,
        sendTicketHintTo: String?
    ): SpecialTicketInformation? =
        if (parkingPlaceText == null && licensePlate == null && ticketClass == null && ticketNumber == null && sendTicketHintTo == null) {
            null
        } else {
            SpecialTicketInformation(
                parkingPlaceText,
                licensePlate,
                ticketClass,
                ticketNumber,
                sendTicketHintTo
            )
        }

    /**
     * Overridable hook that collects parking, licence plate, ticket class, ticket number, extra
     * tariff areas and route areas. Each lookup takes the first option of its type, so later
     * duplicates are ignored.
     */
    protected open fun buildSpecialTicketInformation(product: Product): PurchaseTicketDetail? {
        val parkingPlaceTextOption =
            product.collectOptions().firstOrNull { it is ParkingPlaceProductOption? } as ParkingPlaceProductOption?
        val licensePlateOption =
            product.collectOptions().firstOrNull { it is LicensePlateProductOption? } as LicensePlateProductOption?
        val ticketClassOption =
            product.collectOptions().firstOrNull { it is RequiredTicketClassProductOption? } as RequiredTicketClassProductOption?
        val ticketNumberOption =
            product.collectOptions().firstOrNull { it is RequiredTicketNumberProductOption? } as RequiredTicketNumberProductOption?
        val extraTariffAreasOption =
            product.collectOptions().firstOrNull { it is ExtraTariffAreasProductOption? } as ExtraTariffAreasProductOption?
        val requiredRouteAreasOption =
            product.collectOptions().firstOrNull { it is RouteAreasProductOption? } as RouteAreasProductOption?

        val parkingPlaceText = parkingPlaceTextOption?.actualData
        val licensePlate = licensePlateOption?.actualData
        // The ticket class is stored as the value returned by getValue on the option's data, not
        // as the data object itself.
        val ticketClass = ticketClassOption?.actualData?.getValue()
        val ticketNumber = ticketNumberOption?.actualData

        // sendTicketHintTo is fixed to null here. So contact info exists only when one of the
        // other four values is set.
        val specialTicketInformation =
            buildContactInfo(
                parkingPlaceText,
                licensePlate,
                ticketClass,
                ticketNumber,
                sendTicketHintTo = null
            )
        val details = PurchaseTicketDetail(
            specialTicketInformation = specialTicketInformation
        )
        // Empty or missing lists are not assigned, so the detail keeps whatever tariffAreas it
        // starts with.
        extraTariffAreasOption?.actualData?.takeIf { it.isNotEmpty() }?.let { details.tariffAreas = it }
        // Each required route area maps to a RouteArea that keeps only its areaId and areaName.
        requiredRouteAreasOption?.actualData?.takeIf { it.isNotEmpty() }
            ?.let { details.routeAreas = it.map { stop -> RouteArea(stop.areaId, stop.areaName) } }

        // Returning null when nothing was gathered leaves the Order's ticketDetailSet unset rather
        // than holding an empty detail.
        if (details.routeAreas.isEmpty() && details.tariffAreas.isEmpty() && details.specialTicketInformation == null) {
            return null
        }
        return details
    }

    /**
     * Overridable hook returning a set with exactly two route areas: the origin zone first and the
     * target zone second. A missing id or name becomes "". generateOrder reads the first and last
     * entries as the start and end areas.
     */
    protected open fun buildPassengerNames(product: Product): ProductDetailSet {
        val originZoneIdOption =
            product.collectOptions().firstOrNull { it is OriginZoneIdProductOption? } as OriginZoneIdProductOption?
        val originZoneNameOption =
            product.collectOptions().firstOrNull { it is OriginZoneNameProductOption? } as OriginZoneNameProductOption?
        val destinationZoneIdOption =
            product.collectOptions().firstOrNull { it is TargetZoneIdProductOption? } as TargetZoneIdProductOption?
        val destinationZoneNameOption =
            product.collectOptions().firstOrNull { it is TargetZoneNameProductOption? } as TargetZoneNameProductOption?

        val startRouteArea = RouteArea(originZoneIdOption?.actualData ?: "", originZoneNameOption?.actualData ?: "")
        val endRouteArea = RouteArea(destinationZoneIdOption?.actualData ?: "", destinationZoneNameOption?.actualData ?: "")
        return ProductDetailSet(listOf(startRouteArea, endRouteArea))
    }

    /**
     * Assembles the Order. The quota branch and the price-level print text force-unwrap
     * activeChildProduct, so products that reach those paths must have an active child with a
     * ticket detail.
     */
    open fun generateOrder(product: Product): Order {
        val startStopOption =
            product.collectOptions().firstOrNull { it is StartStopProductOption? } as StartStopProductOption?
        val originStopId: String?
        var originName: String?
        if (startStopOption != null) {
            val startStop = startStopOption.actualData
            originStopId = startStop?.id
            originName = startStop?.name
            val originPlaceName = startStop?.placeName
            if (!originPlaceName.isNullOrEmpty()) {
                // Joins name and place with a comma. Name "Main St" and place "Springfield" give
                // "Main St, Springfield". A null name gives just "Springfield", and an empty place
                // leaves the name unchanged.
                originName = if (originName == null) originPlaceName else "$originName, $originPlaceName"
            }
        } else {
            // Without a start stop option both stay null. The Order later turns them into "",
            // while the destination fields stay null.
            originStopId = null
            originName = null
        }
        val endStopOption = product.collectOptions().firstOrNull { it is EndStopProductOption? } as EndStopProductOption?
        val destinationStopId: String?
        var destinationName: String?
        if (endStopOption != null) {
            val endStopTicketData = endStopOption.actualData
            destinationStopId = endStopTicketData?.id
            destinationName = endStopTicketData?.name
            val destinationPlaceName = endStopTicketData?.placeName
            if (!destinationPlaceName.isNullOrEmpty()) {
                // Same joining rule as the origin, applied to the end stop.
                destinationName = if (destinationName == null) destinationPlaceName else "$destinationName, $destinationPlaceName"
            }
        } else {
            destinationStopId = null
            destinationName = null
        }
        val requestedTimeOption =
            product.collectOptions().firstOrNull { it is DateTimeProductOption? } as DateTimeProductOption?
        val priceLevelOption =
            product.collectOptions().firstOrNull { it is PriceLevelProductionOption? } as PriceLevelProductionOption?
        val priceLevelCodeOption = product.collectOptions().firstOrNull { it is PriceLevelCodeProductOption? } as PriceLevelCodeProductOption?
        val eavCodeOption =
            product.collectOptions().firstOrNull { it is EavCodeProductOption? } as EavCodeProductOption?
        val zoneOption = product.collectOptions().firstOrNull { it is ProductNumberOption? } as ProductNumberOption?
        val areaChoiceOption =
            product.collectOptions().firstOrNull { it is AreaChoiceProductOption? } as AreaChoiceProductOption?
        val originStopTariffIdOption =
            product.collectOptions().firstOrNull { it is OriginStopTariffAuthorityAssignedIdProductOption? } as OriginStopTariffAuthorityAssignedIdProductOption?
        val passengerInfoOption = product.collectOptions().firstOrNull { it is PassengerInfoProductOption? } as PassengerInfoProductOption?

        val productNumber = product.mainTicketDetail?.properties?.productId
        // Counts travellers beyond the first. With numberOfPassengers 3 and three entries in
        // actualData, this gives 2. With count 3 but only one entry, or with count 1 or less, it
        // gives 0.
        val additionalTravellers = (passengerInfoOption?.takeIf { it.numberOfPassengers > 1 }?.actualData ?: emptyList()).let {
            when {
                passengerInfoOption == null -> 0 // No additional travellers
                passengerInfoOption.numberOfPassengers <= 1 -> 0 // No additional travellers
                it.size > 1 -> it.size - 1              // Default value (size-1)
                else -> 0
            }
        }.let {
            // A travellersIndividuals value on the main ticket that parses as an integer overrides
            // the count above. For example "4" gives 3 and "1" gives 0. A value that does not
            // parse keeps the computed count.
            product.mainTicketDetail?.properties?.travellersIndividuals?.toIntOrNull()?.minus(1) ?: it
        }
        // The print text is set only when a price level option exists. An empty or null
        // priceLevelPrintText falls back to the child ticket's priceLevel.
        val additionalTravellerInfoPrint = if (priceLevelOption != null) {
            product.activeChildProduct!!.ticketDetail!!.properties.priceLevelPrintText
                ?.takeIf { it.isNotEmpty() } ?: product.activeChildProduct!!.ticketDetail!!.priceLevel
        } else null
        val priceLevelCode = priceLevelCodeOption?.actualData

        LoggerFactory.get("OrderGenerator").d{ "RequestedDataTime: $requestedTimeOption" }
        LoggerFactory.get("OrderGenerator").d{ "GenerateOrder Product: $this" }

        var quotaToSend = 0
        var quotaChargingTicketId: String? = null
        var perLocationInfo: PurchaseQuotaTicket? = null
        // Becomes true further down when the child ticket has no validityForActivation.
        var noValidForActualization = false

        var allowedQuota = 0
        val totalUnits = product.mainTicketDetail?.properties?.totalUnits
        // A product counts as single-use when totalCredit is at most 1 and totalUnits is missing
        // or at most 1. In that case no quota is sent and no quota ticket is built.
        if (product.totalCredit <= 1 && (totalUnits == null || totalUnits <= 1)) {
            allowedQuota = 0
        } else {
            val chargingTicket = product.activeChildProduct
            // Units for this purchase come from numberOfUnits. A value of zero or less falls back
            // to useQuota, and then to 1. For example, numberOfUnits 0 with useQuota 3 gives 3.
            quotaToSend = chargingTicket?.ticketDetail?.properties?.numberOfUnits ?: 0
            if (quotaToSend <= 0) {
                quotaToSend = chargingTicket?.useQuota ?: 1
            }
            // The total allowance prefers the charging ticket's totalUnits and falls back to the
            // product's totalCredit.
            allowedQuota = chargingTicket?.quotaPurchaseInfo?.chargingTicketDetails?.properties?.totalUnits ?: product.totalCredit
            // This id is set only in the quota branch and feeds the Order's chargingTicketId. The
            // Order's quotaChargingTicketId below always takes product.efaId.
            quotaChargingTicketId = product.efaId
            perLocationInfo = buildLocation(product, quotaToSend)
        }

        val chargingTicket = product.activeChildProduct
        val areaNumber = chargingTicket?.areaNumber
        val chargingTicketId = chargingTicket?.efaId
        val productName = chargingTicket?.name ?: product.name
        val tariff = product.tariff?.lowercase()
        val price = chargingTicket?.price?.total
        val vat = chargingTicket?.ticketDetail?.taxPercent
        val validTo = chargingTicket?.ticketDetail?.validTo
        val requestedTime = resolveRequestedTime(requestedTimeOption)
        // A missing price level code is sent as an empty string, not as null.
        val priceLevel = priceLevelCode ?: ""
        val eavCode = eavCodeOption?.actualData ?: ""
        // Null when no product number option exists. If the option exists but holds no data, the
        // main ticket's productId is used.
        val zone = zoneOption?.let { it.actualData ?: productNumber }
        // Maps the child ticket's validity period to a numeric code. Unknown strings and a missing
        // timeValidity both give 0.
        val ticketType = chargingTicket?.ticketDetail?.timeValidity?.let { t ->
            when (t) {
                "SINGLE" -> 1
                "MULTIPLE" -> 2
                "DAY" -> 3
                "WEEK" -> 4
                "MONTH" -> 5
                "HALFYEAR" -> 6
                "YEAR" -> 7
                "OTHER_VALIDITYTIME" -> 8
                else -> 0
            }
        } ?: 0
        // Only the first and last route areas are read, so an override may return any number of
        // areas. With fewer than one entry, both start and end are null.
        val details = buildPassengerNames(product)
        val startRouteArea = details.routeAreas.firstOrNull()
        val endRouteArea = details.routeAreas.lastOrNull()
        val specialTicketDetails = buildSpecialTicketInformation(product)
        val leg = getSingleLeg(product)
        val legs = buildLegs(product)
        val areaChoice = areaChoiceOption?.actualData ?: ""
        val originStopTariffId = originStopTariffIdOption?.actualData
        // Missing activation validity on the child ticket marks the order as not valid for
        // actualization.
        if (chargingTicket?.ticketDetail?.properties?.validityForActivation == null) {
            noValidForActualization = true
        }
        
        val travelers: List<JourneyInfo>? = getTravelers(product)
        
        val commonOptions = buildCommonOptions(product)

        // Missing origin fields, print text, price level, EAV code and area choice are sent as
        // empty strings. Destination, zone and route-area fields stay nullable.
        val generatedOrder = Order(
            ticketId = chargingTicketId,
            ticketName = productName,
            productGroup = tariff,
            originStopId = originStopId ?: "",
            originStopName = originName ?: "",
            destinationStopId = destinationStopId,
            destinationStopName = destinationName,
            areaNumber = areaNumber,
            requestedTime = requestedTime,
            requestedTimeLatest = validTo,
            price = price,
            vat = vat,
            allowedQuota = allowedQuota,
            usedQuota = quotaToSend,
            additionalTravellerInfoPrint = additionalTravellerInfoPrint ?: "",
            priceLevel = priceLevel,
            quotaChargingTicketId = product.efaId,
            eavCode = eavCode,
            ticketType = ticketType,
            leg = leg,
            additionLegs = legs,
            userZoneId = zone,
            ticketDetailSet = specialTicketDetails,
            startRouteAreaName = startRouteArea?.areaName,
            startRouteAreaId = startRouteArea?.areaId,
            endRouteAreaName = endRouteArea?.areaName,
            endRouteAreaId = endRouteArea?.areaId,
            areaChoice = areaChoice,
            addTravellers = additionalTravellers,
            originStopTariffId = originStopTariffId,
            chargingTicketId = quotaChargingTicketId,
            quotaTicket = perLocationInfo,
            noValidForActualization = noValidForActualization,
            travelers = travelers,
            commonOptions = commonOptions
        )
        LoggerFactory.get("OrderGenerator").d{ "Created Order: $generatedOrder" }
        return generatedOrder
    }

    companion object {
        /**
         * The route id is compared in lowercase, so "VVO" and "vvo" pick the same generator. A
         * null or unknown id falls back to a plain OrderGenerator.
         */
        fun createGenerator(routeId: String?): OrderGenerator {
            return when (routeId?.lowercase() ?: "") {
                "vvo" -> DetailedProductMapper()
                "swt" -> SwtProductMapper()
                "dvb" -> BasicProductMapper()
                else -> OrderGenerator()
            }
        }
    }
}
