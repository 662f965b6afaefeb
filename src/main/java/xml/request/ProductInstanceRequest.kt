/*
 * Builds the query parameters for the product-instance endpoint on top of whatever the base class
 * adds. Callers set the optional fields, and addParams puts only the non-null ones, plus
 * outputFormat when it is not empty, into the builder's params.
 */
package xml.request

import efa.EfaRequestOptions
import http.RequestBuilder
import model.Efa

class ProductInstanceRequest(
    other: EfaRequestOptions? = null
) : EfaRequestOptions(other) {
    private val endpoint = "XML_PRODUCTINSTANCE_REQUEST"
    var priceLevel: String? = null
    var productId: String? = null
    var tariffAuthority: String? = null

    init {
        // The fields are carried over only when the source is also a ProductInstanceRequest, so
        // any other EfaRequestOptions passes through just its base options.
        if (other is ProductInstanceRequest) {
            priceLevel = other.priceLevel
            productId = other.productId
            tariffAuthority = other.tariffAuthority
        }
    }

    override fun addParams(efa: Efa, builder: RequestBuilder) {
        super.addParams(efa, builder)
        priceLevel?.let { builder.params.put("pricelevel", it) }
        productId?.let { builder.params.put("productId", it) }
        tariffAuthority?.let { builder.params.put("tariffAuthority", it) }

        if (outputFormat.isNotEmpty()) {
            builder.params.put("outputFormat", outputFormat)
        }
    }

    override fun getEndpoint(): String {
        return endpoint
    }

    companion object
}
