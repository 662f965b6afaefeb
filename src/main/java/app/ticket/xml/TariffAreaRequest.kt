package app.ticket.xml

import efa.EfaRequestOptions
import http.RequestBuilder
import app.device.DateTime
import model.Efa

class TariffAreaRequest(requestOptions: EfaRequestOptions? = null) : EfaRequestOptions(requestOptions) {
    private val requestType = "XML_TARIFFAREA_REQUEST"
    private var ticketId: String? = null
    private var tariff: String? = null
    private var priceLevel: String? = null
    private var date: DateTime? = null
    private var startTariffArea: String? = null

    init {
        // Fields are copied only from another TariffAreaRequest. Other option types start with
        // every field unset.
        if (requestOptions is TariffAreaRequest) {
            this.ticketId = requestOptions.ticketId
            this.tariff = requestOptions.tariff
            this.date = requestOptions.date
            this.priceLevel = requestOptions.priceLevel
            this.startTariffArea = requestOptions.startTariffArea
        }
    }

    fun setTicketId(ticketId: String?) {
        this.ticketId = ticketId
    }

    fun setTariff(tariff: String?) {
        this.tariff = tariff
    }

    fun setDate(date: DateTime?) {
        this.date = date
    }

    fun setPriceLevel(priceLevel: String?) {
        this.priceLevel = priceLevel
    }

    fun setStartTariffArea(startTariffArea: String?) {
        this.startTariffArea = startTariffArea
    }



    /**
     * Each field is sent only when non-null, after the base parameters. Note that ticketId is sent
     * under the key "ticketID".
     */
    override fun addParams(efa: Efa, pb: RequestBuilder) {
        super.addParams(efa, pb)

        if (ticketId != null) {
            pb.params.put("ticketID", ticketId!!)
        }

        if (tariff != null) {
            pb.params.put("tariff", tariff!!)
        }

        if (priceLevel != null) {
            pb.params.put("priceLevel", priceLevel!!)
        }

        if (date != null) {
            // Only the date is sent here, with no time. It is formatted in the Efa time zone.
            pb.params.put("date", date!!.date(efa.timeZone))
        }

        if (startTariffArea != null) {
            pb.params.put("startTariffArea", startTariffArea!!)
        }

        // The outputFormat parameter is skipped when the format string is empty.
        if (outputFormat.isNotEmpty()) {
            pb.params.put("outputFormat", outputFormat)
        }

    }

    override fun getEndpoint(): String = requestType

}
