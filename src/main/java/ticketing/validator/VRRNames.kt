/*
 * Internal extension properties that give the validator alternate names for members of the
 * product, option, blueprint and data types. Each one only forwards to an existing member and does
 * no conversion or checking. Reading an alias gives the member's value, and every var alias writes
 * straight through to the underlying field. Several names repeat across receiver types, such as
 * id, relationId, priceClass, zoneId and selectedRelation, and the receiver type decides which
 * field is meant.
 */
package ticketing.validator

import app.device.DateTime
import ticketing.AuthorizationPermissionProductionOption
import ticketing.ChildProduct
import ticketing.OriginStopTariffAuthorityAssignedIdProductOption
import ticketing.OriginZoneIdProductOption
import ticketing.OriginZoneNameProductOption
import ticketing.PassengerCountProductOption
import ticketing.PriceLevel
import ticketing.PriceLevelProductionOption
import ticketing.Product
import ticketing.ProductNumberOption
import ticketing.RelationIdStopZoneProductionOption
import ticketing.RelationIdValueProductionOption
import ticketing.RelationProductOption
import ticketing.StartStopProductOption
import ticketing.blueprint.ChildProductBlueprint
import ticketing.blueprint.ParentProductBlueprint
import ticketing.data.ProductDataForm
import ticketing.data.ProductInstance
import ticketing.data.RelationArea
import ticketing.data.TicketDetail
import ticketing.data.TicketStop
import ticketing.data.ZoneInfo
import ticketing.shop.CreditMyTicket

// The names the VRR tariff validator reads the product, its children and options under.

internal val Product.id: String get() = efaId
internal val Product.children: List<ChildProduct> get() = childProducts
/**
 * quantity is the product's total credit, not the number of its children.
 */
internal val Product.quantity: Int get() = totalCredit
/**
 * Setting ticketDetails on a Product replaces its ticketDetail, while the ChildProduct alias of
 * the same name is read-only.
 */
internal var Product.ticketDetails: TicketDetail?
    get() = ticketDetail
    set(value) { ticketDetail = value }
/**
 * activeChild is writable, so assigning it changes which child the product itself reports as
 * active.
 */
internal var Product.activeChild: ChildProduct?
    get() = activeChildProduct
    set(value) { activeChildProduct = value }

internal val ChildProduct.productId: String get() = efaId
/**
 * Writing productName renames the child product itself.
 */
internal var ChildProduct.productName: String
    get() = name
    set(value) { name = value }
internal val ChildProduct.priceClasses: List<String> get() = priceLevels
internal val ChildProduct.ticketDetails: TicketDetail? get() = ticketDetail
/**
 * On a child, relationId is its area number, whereas on ProductInstance the same name reads id.
 */
internal val ChildProduct.relationId: String? get() = areaNumber
internal val ChildProduct.passengerCount: Int get() = numberOfPassenger

internal val ParentProductBlueprint.children: List<ChildProductBlueprint> get() = childProducts
/** The children's prices, null when no child has one. */
internal val ParentProductBlueprint.priceInfo: List<Double>?
    get() = childProducts.mapNotNull { it.price }.ifEmpty { null }
/**
 * Unlike ChildProduct.priceClasses, both the blueprint's list and its entries may be null.
 */
internal val ChildProductBlueprint.priceClasses: List<String?>? get() = priceLevels

/**
 * price forwards priceBrutto unchanged.
 */
internal val TicketDetail.price: Double get() = priceBrutto
/**
 * ticketType returns the detail's whole Properties object, so the product id is reached as
 * ticketType.id.
 */
internal val TicketDetail.ticketType: ticketing.data.Properties get() = properties
internal val ticketing.data.Properties.id: String? get() = productId

/**
 * A price level's code is its value string.
 */
internal val PriceLevel.code: String get() = value
internal val PriceLevelProductionOption.selectedPriceLevel: PriceLevel? get() = actualData

/**
 * On both relation option types, priceClass writes the option's own priceLevel.
 */
internal var RelationProductOption.priceClass: String
    get() = priceLevel
    set(value) { priceLevel = value }
/**
 * relations maps to availableDataList and selectedRelation maps to actualData, so they are two
 * separate members that are set independently.
 */
internal var RelationProductOption.relations: List<ProductInstance>
    get() = availableDataList
    set(value) { availableDataList = value }
internal var RelationProductOption.selectedRelation: ProductInstance?
    get() = actualData
    set(value) { actualData = value }
/**
 * On ProductInstance, zoneName is name, zoneId is areaNumber, priceLevelKey is priceLevel and
 * relationId is id.
 */
internal val ProductInstance.zoneName: String? get() = name
internal val ProductInstance.zoneId: String? get() = areaNumber
internal val ProductInstance.priceLevelKey: String? get() = priceLevel
internal val ProductInstance.relationId: String? get() = id

internal var RelationIdStopZoneProductionOption.priceClass: String
    get() = priceLevel
    set(value) { priceLevel = value }
/**
 * dateTime aliases requestedTime and can be both read and written.
 */
internal var RelationIdStopZoneProductionOption.dateTime: DateTime?
    get() = requestedTime
    set(value) { requestedTime = value }
internal var RelationIdStopZoneProductionOption.zones: List<ZoneInfo>
    get() = availableDataList
    set(value) { availableDataList = value }
internal var RelationIdStopZoneProductionOption.selectedZone: ZoneInfo?
    get() = actualData
    set(value) { actualData = value }
/**
 * id and zoneNumber both return areaNumber, so on a ZoneInfo the two always hold the same value.
 */
internal val ZoneInfo.id: String? get() = areaNumber
internal val ZoneInfo.zoneNumber: String? get() = areaNumber
/**
 * tariff is the zone's tariffAuthority.
 */
internal val ZoneInfo.tariff: String? get() = tariffAuthority
internal val ZoneInfo.priceLevelKey: String? get() = priceLevel

/**
 * Unlike the RelationProductOption aliases, these are read-only and hold RelationArea values
 * instead of ProductInstance.
 */
internal val RelationIdValueProductionOption.selectedRelation: RelationArea? get() = actualData
internal val RelationIdValueProductionOption.relations: List<RelationArea> get() = availableDataList
/**
 * A RelationArea's id is areaId and its name is areaName.
 */
internal val RelationArea.id: String? get() = areaId
internal val RelationArea.name: String? get() = areaName

internal val StartStopProductOption.selectedStop: TicketStop? get() = actualData
/**
 * Each of these single-value options keeps its value in actualData, so the alias and actualData
 * are always the same value.
 */
internal var OriginStopTariffAuthorityAssignedIdProductOption.stopId: String?
    get() = actualData
    set(value) { actualData = value }
internal var OriginZoneNameProductOption.zoneName: String?
    get() = actualData
    set(value) { actualData = value }
internal var OriginZoneIdProductOption.zoneId: String?
    get() = actualData
    set(value) { actualData = value }
internal var ProductNumberOption.productNumber: String?
    get() = actualData
    set(value) { actualData = value }
/**
 * The person count is read-only and can be null.
 */
internal val PassengerCountProductOption.selectedPersonCount: Int? get() = actualData
/**
 * entitlement is the option's actualData, of type personalization.TicketEntitlement, and is
 * writable.
 */
internal var AuthorizationPermissionProductionOption.entitlement: personalization.TicketEntitlement?
    get() = actualData
    set(value) { actualData = value }
/**
 * selectedDateTime reads actualDateTime, not actualData.
 */
internal val ticketing.DateTimeProductOption.selectedDateTime: DateTime? get() = actualDateTime

/**
 * On ProductDataForm, dateTime is validFrom, priceClass is priceLevel and relationId is
 * areaNumber.
 */
internal val ProductDataForm.dateTime: DateTime get() = validFrom
internal val ProductDataForm.priceClass: String get() = priceLevel
internal val ProductDataForm.relationId: String get() = areaNumber
/**
 * productNumber is the form's title, not a separate number field.
 */
internal val ProductDataForm.productNumber: String get() = title
/** The origin zone, the first entry of the form's groups. */
internal val ProductDataForm.originZone: String? get() = groups.flatten().firstOrNull()

/**
 * On CreditMyTicket, efaId is the ticket's url, productCode is its ticketClass and priceClass is
 * its priceLevel.
 */
internal val CreditMyTicket.efaId: String get() = url
internal val CreditMyTicket.productCode: String get() = ticketClass
internal val CreditMyTicket.priceClass: String get() = priceLevel
