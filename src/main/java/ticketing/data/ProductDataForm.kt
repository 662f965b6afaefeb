package ticketing.data

import app.device.DateTime
import app.ticketing.api.JourneyInfo
import kotlinx.serialization.Serializable

/**
 * The product data form: what the app knows of a product when it asks for it by its data (the
 * efa id with a price level, areas, stops, dates, travellers). The short member names are the
 * form's own; the readable names below give the same values under the names the validators use.
 */
@Serializable
abstract class ProductDataForm {
    abstract val name: String
    abstract val code: String
    abstract val items: List<DeliveryType>
    abstract val startTime: TicketStop
    abstract val type: String
    abstract val status: String
    abstract val tags: List<JourneyInfo>
    abstract val endTime: TicketStop
    abstract val description: String
    abstract val count: Int
    abstract val price: Double
    abstract val currency: String
    abstract val title: String
    abstract val sections: List<RelationKey>
    abstract val subtitle: String
    abstract val label: String
    abstract val note: String
    abstract val priority: Int
    abstract val start: DateTime
    abstract val end: DateTime
    /**
     * A list of lists. Inner lists can differ in length or be empty.
     */
    abstract val groups: List<List<String>>

    val efaId: String get() = status
    val areaRestriction: String get() = code
    val priceLevel: String get() = currency
    val areaNumber: String get() = name
    val passengerCount: Int get() = count
    val useQuota: Int get() = priority
    val productName: String get() = note
    val validFrom: DateTime get() = start
    val validUntil: DateTime get() = end
    val relationKeys: List<RelationKey> get() = sections
    val areas: List<RelationKey> get() = sections
    val originStop: TicketStop get() = startTime
    val destinationStop: TicketStop get() = endTime
}

/** The names the tariff validators take the data form under. */
typealias DataProduct = ProductDataForm
typealias ProductData = ProductDataForm
typealias ShoppingCartProduct = ProductDataForm
typealias Product = ProductDataForm
