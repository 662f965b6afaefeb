package ticketing.data

import app.device.DateTime
import app.ticketing.api.JourneyInfo
import kotlinx.serialization.Serializable

@Serializable
abstract class Product {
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

}
