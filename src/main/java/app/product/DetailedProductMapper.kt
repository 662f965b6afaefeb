/*
 * Builds orders with the same eav code rule as the basic mapper and shapes route data from the
 * first relation key's areas. With more than two areas, all of them become route areas of the
 * special ticket detail and the passenger set is empty. Otherwise origin and destination come, in
 * rising priority, from the base result's first and last route areas, then from "name;id" zone
 * option values, then from the relation key's areas.
 */
package app.product

import app.ticketing.extensions.collectOptions
import ticketing.OriginZoneIdProductOption
import ticketing.Product
import ticketing.TargetZoneIdProductOption
import ticketing.shop.Order
import ticketing.shop.PurchaseTicketDetail
import ticketing.shop.RouteArea

class DetailedProductMapper : OrderGenerator() {

    override fun generateOrder(product: Product): Order {
        // Gives efaId unless total credit and unit count are both at most one; the !! throws if
        // there is no active child product.
        var eavCode = if (product.totalCredit <= 1) {
            if (product.mainTicketDetail?.properties?.totalUnits ?: 0 > 1) {
                product.activeChildProduct!!.efaId
            } else {
                null
            }
        } else {
            product.activeChildProduct!!.efaId
        }

        return super.generateOrder(product).copy(
            eavCode = eavCode
        )
    }

    override fun buildSpecialTicketInformation(product: Product): PurchaseTicketDetail? {

        var ticketDetailInformation = super.buildSpecialTicketInformation(product)

        // more than two areas: all of them are listed as route areas
        val relevantAreas = product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas
        if (relevantAreas != null && relevantAreas.size > 2) {

            if (ticketDetailInformation == null) {
                ticketDetailInformation = PurchaseTicketDetail()
            }
            // Replaces any route areas the base detail already had, so three areas give three
            // RouteArea entries.
            ticketDetailInformation.routeAreas = relevantAreas.map { area -> RouteArea(area.areaId, area.areaName) }
        }

        return ticketDetailInformation
    }

    override fun buildPassengerNames(product: Product): ProductDetailSet {

        // more than two areas: no passenger names
        val relevantAreas = product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas
        if (relevantAreas != null && relevantAreas.size > 2) {
            return ProductDetailSet(emptyList())
        }

        val originZoneOption = product.collectOptions()
            .firstOrNull { it == null || it is OriginZoneIdProductOption } as OriginZoneIdProductOption?
        val targetZoneOption = product.collectOptions()
            .firstOrNull { it == null || it is TargetZoneIdProductOption } as TargetZoneIdProductOption?

        val result = super.buildPassengerNames(product)

        var originName = result.routeAreas.firstOrNull()?.areaName
        var originId = result.routeAreas.firstOrNull()?.areaId
        var destinationName = result.routeAreas.lastOrNull()?.areaName
        var destinationId = result.routeAreas.lastOrNull()?.areaId

        // Only a value that splits into exactly two parts is used, name first and id second:
        // "Centre;12" gives name Centre and id 12, while "Centre" or "a;b;c" keeps the base
        // values.
        val userDefinedOriginInfo = originZoneOption?.actualDataValue?.split(";")
        if (userDefinedOriginInfo != null && userDefinedOriginInfo.size == 2) {
            originName = userDefinedOriginInfo[0]
            originId = userDefinedOriginInfo[1]
        }

        // The destination reads actualString rather than actualDataValue, under the same two-part
        // rule.
        val userDefinedDestinationInfo = targetZoneOption?.actualString?.split(";")
        if (userDefinedDestinationInfo != null && userDefinedDestinationInfo.size == 2) {
            destinationName = userDefinedDestinationInfo[0]
            destinationId = userDefinedDestinationInfo[1]
        }

        // we only support startZone and stopZone
        if (!relevantAreas.isNullOrEmpty()) {

            val startArea = relevantAreas.firstOrNull()
            // Only one or two areas reach this point, so a single area sets only the origin.
            // Non-empty names and ids from the areas override the zone options and the base
            // result, each field on its own.
            val endArea = if (relevantAreas.size > 1) relevantAreas.lastOrNull() else null

            startArea?.let {
                if (!it.areaName.isNullOrEmpty()) {
                    originName = it.areaName
                }
                if (!it.areaId.isNullOrEmpty()) {
                    originId = it.areaId
                }
            }

            endArea?.let {
                if (!it.areaName.isNullOrEmpty()) {
                    destinationName = it.areaName
                }
                if (!it.areaId.isNullOrEmpty()) {
                    destinationId = it.areaId
                }
            }
        }

        // Always exactly two entries, origin then destination; any field may still be null when no
        // source supplied it.
        return ProductDetailSet(
            listOf(
                RouteArea(originId, originName),
                RouteArea(destinationId, destinationName),
            )
        )
    }
}
