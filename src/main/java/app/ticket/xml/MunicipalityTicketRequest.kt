package app.ticket.xml

import efa.EfaRequestOptions
import http.RequestBuilder
import app.device.DateTime
import model.Efa

class MunicipalityTicketRequest(requestOptions: EfaRequestOptions? = null) : EfaRequestOptions(requestOptions) {
    private val requestType = "XML_MUNICIPALITYTICKET_REQUEST"
    private var date: DateTime? = null
    private var municipalityId: Int? = null
    private var tariffAuthority: String? = null

    init {
        // Settings are copied only when the source is also a MunicipalityTicketRequest. Any other
        // options type leaves all three fields null.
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


    override fun addParams(efa: Efa, pb: RequestBuilder) {
        // Base parameters go first, then each optional field only when it is set.
        super.addParams(efa, pb)

        if (municipalityId != null) {
            pb.params.put("municipalityId", municipalityId.toString())
        }

        if (tariffAuthority != null) {
            pb.params.put("tariffAuthority", tariffAuthority!!)
        }

        if (date != null) {
            // The date is formatted in the Efa time zone, not the device zone.
            pb.params.put("date", date!!.date(efa.timeZone))
        }

        // An empty output format sends no outputFormat parameter at all.
        if (outputFormat.isNotEmpty()) {
            pb.params.put("outputFormat", outputFormat)
        }

    }

    override fun getEndpoint(): String = requestType

}
