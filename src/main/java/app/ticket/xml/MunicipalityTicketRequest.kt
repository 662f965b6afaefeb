/*
 * Builds the query for an XML_MUNICIPALITYTICKET_REQUEST on top of the shared EfaRequestOptions.
 * Callers set an optional municipality, tariff authority and date; addParams first adds the base
 * parameters, then appends only the fields that are non-null, and adds outputFormat when it is not
 * empty.
 */
package app.ticket.xml

import efa.EfaRequestOptions
import http.ParamBuilder
import app.device.DateTime
import model.Efa
import efa.getTimeZone

class MunicipalityTicketRequest(requestOptions: EfaRequestOptions? = null) : EfaRequestOptions(requestOptions) {
    private val requestType = "XML_MUNICIPALITYTICKET_REQUEST"
    private var date: DateTime? = null
    private var municipalityId: Int? = null
    private var tariffAuthority: String? = null

    /**
     * Only another MunicipalityTicketRequest supplies these three fields; with any other options
     * type they stay null until set.
     */
    init {
        if (requestOptions is MunicipalityTicketRequest) {
            this.municipalityId = requestOptions.municipalityId
            this.tariffAuthority = requestOptions.tariffAuthority
            this.date = requestOptions.date
        }
    }

    fun setDate(date: DateTime?) {
        this.date = date
    }


    fun setMunicipalityId(municipalityId: Int?) {
        this.municipalityId = municipalityId
    }

    fun setTariffAuthority(tariffAuthority: String?) {
        this.tariffAuthority = tariffAuthority
    }


    override fun addParams(efa: Efa, pb: ParamBuilder) {
        super.addParams(efa, pb)

        // A null ID is left out entirely; for example 42 is sent as the string "42".
        if (municipalityId != null) {
            pb.parameters().add("municipalityId", municipalityId.toString())
        }

        if (tariffAuthority != null) {
            pb.parameters().add("tariffAuthority", tariffAuthority!!)
        }

        if (date != null) {
            // Only the date is sent here, formatted in the Efa time zone, with no separate time
            // parameter.
            pb.parameters().add("date", date!!.formatDate(efa.getTimeZone()))
        }

        if (getOutputFormat().isNotEmpty()) {
            pb.parameters().add("outputFormat", getOutputFormat())
        }

    }

    override fun getEndpoint(): String = requestType

}
