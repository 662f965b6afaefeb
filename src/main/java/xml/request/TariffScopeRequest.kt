/*
 * Builds the tariff-scope query from an optional relation ID and net. The date cannot be set: it
 * is taken from a new DateTime at the moment addParams runs, in the Efa model's time zone.
 */
package xml.request

import app.device.DateTime
import efa.EfaRequestOptions
import http.RequestBuilder
import model.Efa

class TariffScopeRequest(
    other: EfaRequestOptions? = null
) : EfaRequestOptions(other) {
    private val endpoint = "XML_TARIFFSCOPE_REQUEST"
    var relationId: String? = null
    var net: String? = null

    init {
        if (other is TariffScopeRequest) {
            relationId = other.relationId
            net = other.net
        }
    }

    override fun addParams(efa: Efa, builder: RequestBuilder) {
        super.addParams(efa, builder)
        // A relation ID of "0" is not sent
        if (relationId != null && relationId != "0") {
            builder.params.put("relationID", relationId!!)
        }
        net?.let { builder.params.put("net", it) }
        // The same request object sends a different date if addParams is called on a later day.
        builder.params.put("date", DateTime().toDateString(efa.timeZone))

        if (outputFormat.isNotEmpty()) {
            builder.params.put("outputFormat", outputFormat)
        }
    }

    override fun getEndpoint(): String {
        return endpoint
    }

    companion object
}
