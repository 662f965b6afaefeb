/*
 * Builds an origin-destination relation query. Every value comes in through the constructor, so
 * unlike the setter-based requests, all six parameters are always put, with the date and time
 * split out of one DateTime.
 */
package xml.request

import app.device.DateTime
import efa.EfaRequestOptions
import http.RequestBuilder
import model.Efa

class RelationsForOrigDestRequest(
    private val tariff: String,
    private val dateTime: DateTime,
    private val origin: String,
    private val destination: String,
    private val productId: String,
    other: EfaRequestOptions? = null
) : EfaRequestOptions(other) {
    private val endpoint = "XML_RELATIONSFORORIGDEST_REQUEST"

    /**
     * No outputFormat is added here, unlike the other request classes.
     */
    override fun addParams(efa: Efa, builder: RequestBuilder) {
        super.addParams(efa, builder)
        builder.params.apply {
            put("tariff", tariff)
            put("date", dateTime.formatDate())
            put("time", dateTime.formatTime())
            put("origin", origin)
            put("destination", destination)
            put("productId", productId)
        }
    }


    override fun getEndpoint(): String {
        return endpoint
    }

    companion object
}
