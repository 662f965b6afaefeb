/*
 * Builds the stop-zone query in the same way as the stop-tariff one. It uses the _szi keys and
 * sends a price level in place of a tariff and ticket type. Null fields are left out, and
 * outputFormat is added only when it is not empty.
 */
package xml.request

import app.device.DateTime
import efa.EfaRequestOptions
import http.RequestBuilder
import model.Efa

class StopZoneRequest(
    other: EfaRequestOptions? = null
) : EfaRequestOptions(other) {
    private val endpoint = "XML_STOPZONE_REQUEST"
    /**
     * It is private and initialised to "any", and its only other assignment copies it from another
     * StopZoneRequest, so type_szi is sent as "any".
     */
    private var stopType: String? = "any"
    var stopName: String? = null
    var priceLevel: String? = null
    var date: DateTime? = null

    init {
        if (other is StopZoneRequest) {
            stopName = other.stopName
            stopType = other.stopType
            priceLevel = other.priceLevel
            date = other.date
        }
    }

    override fun addParams(efa: Efa, builder: RequestBuilder) {
        super.addParams(efa, builder)
        stopName?.let { builder.params.put("name_szi", it) }
        stopType?.let { builder.params.put("type_szi", it) }
        priceLevel?.let { builder.params.put("pricelevel", it) }
        date?.let { builder.params.put("itdDate", it.toDateString(efa.timeZone)) }

        if (outputFormat.isNotEmpty()) {
            builder.params.put("outputFormat", outputFormat)
        }
    }

    override fun getEndpoint(): String {
        return endpoint
    }

    companion object
}
