package app.ticket.xml

import efa.EfaRequestOptions
import http.RequestBuilder
import app.device.DateTime
import model.Efa

class TicketTypeRequest(requestOptions: EfaRequestOptions? = null) : EfaRequestOptions(requestOptions) {
    private val requestType = "XML_TICKETTYPE_REQUEST"
    private var type : String? = null
    private var tariff : String? = null
    private var date : DateTime? = null

    init {
        // Fields are copied only from another TicketTypeRequest. TicketProductRequest also reads
        // them through the getters below.
        if(requestOptions is TicketTypeRequest) {
            this.type = requestOptions.type
            this.tariff = requestOptions.tariff
            this.date = requestOptions.date
        }
    }

    fun setType(type: String?) {
        this.type = type
    }

    fun setTariff(tariff: String?) {
        this.tariff = tariff
    }

    fun setDate(date: DateTime?) {
        this.date = date
    }

    fun getType(): String? = type

    fun getTariff(): String? = tariff

    fun getDate(): DateTime? = date

    /**
     * Parameters are added in a fixed order: base options, then type, tariff, date/time and
     * outputFormat, each only when set.
     */
    override fun addParams(efa: Efa, pb: RequestBuilder) {
        super.addParams(efa, pb)

        if (type != null) {
            pb.params.put("type", type!!)
        }

        if (tariff != null) {
            pb.params.put("tariff", tariff!!)
        }

        if (date != null) {
            // Date and time both come from the same DateTime and use the Efa time zone.
            pb.params.put("date", date!!.date(efa.timeZone))
            pb.params.put("time", date!!.time(efa.timeZone))
        }

        if (outputFormat.isNotEmpty()) {
            pb.params.put("outputFormat", outputFormat)
        }

    }

    override fun getEndpoint(): String = requestType

}
