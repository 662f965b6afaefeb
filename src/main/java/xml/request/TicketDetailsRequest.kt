package xml.request

import app.device.DateTime
import efa.EfaRequestOptions
import http.RequestBuilder
import model.Efa

class TicketDetailsRequest(
    other: EfaRequestOptions? = null
) : EfaRequestOptions(other) {
    private val endpoint = "XML_TICKETDETAILS_REQUEST"
    var ticketId: String? = null
    var tariff: String? = null
    var date: DateTime? = null
    var relationId: String? = null
    var originZone: String? = null
    var targetZone: String? = null
    var viaZone1: String? = null
    var priceLevel: String? = null
    var productId: String? = null

    init {
        // Copies the ticket fields only from another TicketDetailsRequest. Other sources leave all
        // of them null.
        if (other is TicketDetailsRequest) {
            ticketId = other.ticketId
            tariff = other.tariff
            date = other.date
            relationId = other.relationId
            originZone = other.originZone
            targetZone = other.targetZone
            viaZone1 = other.viaZone1
            priceLevel = other.priceLevel
            productId = other.productId
        }
    }

    override fun addParams(efa: Efa, builder: RequestBuilder) {
        super.addParams(efa, builder)
        ticketId?.let { builder.params.put("ticketID", it) }
        // The key is spelled productID with a capital D. Keep each key's casing exactly as written
        // here.
        productId?.let { builder.params.put("productID", it) }
        tariff?.let { builder.params.put("tariff", it) }
        relationId?.let { builder.params.put("relationID", it) }
        originZone?.let { builder.params.put("originZone", it) }
        targetZone?.let { builder.params.put("targetZone", it) }
        viaZone1?.let { builder.params.put("viaZone1", it) }
        // The key is lowercase pricelevel, unlike the property name.
        priceLevel?.let { builder.params.put("pricelevel", it) }
        // Date and time are sent together or not at all, both formatted in efa.timeZone.
        date?.let {
            builder.params.put("date", it.date(efa.timeZone))
            builder.params.put("time", it.time(efa.timeZone))
        }

        if (outputFormat.isNotEmpty()) {
            builder.params.put("outputFormat", outputFormat)
        }
    }


    override fun getEndpoint(): String {
        return endpoint
    }

    companion object
}
