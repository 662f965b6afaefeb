package app.ticket.xml

import efa.EfaRequestOptions
import http.RequestBuilder
import app.device.DateTime
import model.Efa

class TicketProductRequest(requestOptions: EfaRequestOptions? = null) : EfaRequestOptions(requestOptions) {
    private val requestType = "XML_TICKETPRODUCT_REQUEST"
    private var ticketId: String? = null
    private var tariff: String? = null
    private var date: DateTime? = null
    private var extras: Map<String, String>? = null

    init {
        // This copies from a TicketTypeRequest, not from another TicketProductRequest. Its type
        // becomes ticketId, and extras are never copied.
        if (requestOptions is TicketTypeRequest) {
            this.ticketId = requestOptions.getType()
            this.tariff = requestOptions.getTariff()
            this.date = requestOptions.getDate()
        }
    }

    fun setTicketId(ticketId: String?) {
        this.ticketId = ticketId
    }

    fun setExtras(extras: Map<String, String>?) {
        this.extras = extras
    }


    fun setTariff(tariff: String?) {
        this.tariff = tariff
    }
    fun setDate(date: DateTime?) {
        this.date = date
    }

    override fun addParams(efa: Efa, pb: RequestBuilder) {
        super.addParams(efa, pb)

        if (ticketId != null) {
            pb.params.put("ticketID", ticketId!!)
        }

        if (tariff != null) {
            pb.params.put("tariff", tariff!!)
        }

        // Every extra is passed to add() unchecked, including keys that match fixed names such as
        // "tariff" or "date".
        extras?.let { map ->
            for (entry in map.entries) {
                pb.params.put(
                    entry.key,
                    entry.value
                )
            }
        }

        // Date and time are both sent, each formatted in the Efa time zone.
        date?.let {
            pb.params.put("date", it.date(efa.timeZone))
            pb.params.put("time", it.time(efa.timeZone))
        }

        // No outputFormat parameter is sent when the format string is empty.
        if (outputFormat.isNotEmpty()) {
            pb.params.put("outputFormat", outputFormat)
        }

    }

    override fun getEndpoint(): String = requestType

}
