/*
 * Builds the stop-tariff query. Values set on the optional fields reach addParams, which skips
 * null fields, writes the date in the Efa model's time zone and adds outputFormat only when it is
 * not empty. The init block carries fields across only from another StopTariffRequest.
 */
package xml.request

import app.device.DateTime
import efa.EfaRequestOptions
import http.RequestBuilder
import model.Efa

class StopTariffRequest(
    other: EfaRequestOptions? = null
) : EfaRequestOptions(other) {
    private val endpoint = "XML_STOPTARIFF_REQUEST"
    /**
     * It starts as "any" rather than null, so type_tfs is sent by default, and being private, it
     * is changed only by the copy in init.
     */
    private var stopType: String? = "any"
    var stopName: String? = null
    var tariff: String? = null
    var ticketType: String? = null
    var date: DateTime? = null

    init {
        if (other is StopTariffRequest) {
            stopName = other.stopName
            stopType = other.stopType
            tariff = other.tariff
            ticketType = other.ticketType
            date = other.date
        }
    }

    override fun addParams(efa: Efa, builder: RequestBuilder) {
        super.addParams(efa, builder)
        stopName?.let { builder.params.put("name_tfs", it) }
        stopType?.let { builder.params.put("type_tfs", it) }
        tariff?.let { builder.params.put("tariff", it) }
        ticketType?.let { builder.params.put("ticketType", it) }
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
