/*
 * Builds the trip query from an ordered list of stops plus routing flags. At construction it turns
 * on five base options and then copies the flags from another TripRequest2. addParams writes the
 * origin, any via stops and the destination, then the date and time, then each flag only when it
 * differs from its default.
 */
package xml.request

import app.device.DateTime
import efa.EfaRequestOptions
import efa.NamedPlace
import http.RequestBuilder
import model.DepartArrMode
import model.Efa

class TripRequest2(
    other: EfaRequestOptions? = null
) : EfaRequestOptions(other) {
    var dateTime: DateTime? = null
    private val endpoint = "XML_TRIP_REQUEST2"
    /**
     * It needs at least one entry before addParams runs, because first() throws on an empty list.
     * With a single entry, the origin and destination are the same stop.
     */
    var stops: List<NamedPlace> = emptyList()
    var departArrMode = DepartArrMode.Depart
    private var calcMonoPtTrip = false
    var bikeTakeAlong = false
    private var calcMonoTrip = false
    var calcNumberOfTrips = 0
    // The names the recalculation sets these under.
    var alternatives: Int
        get() = calcNumberOfTrips
        set(value) { calcNumberOfTrips = value }
    /**
     * Reads and writes go straight to dateTime, so setting either name changes the itdTime and
     * itdDate that are sent.
     */
    var originalInitialDate: DateTime?
        get() = dateTime
        set(value) { dateTime = value }
    private var computeMonomodalTripPedestrian = false
    private var computeMonomodalTripTaxi = false
    var noAlt = false
    private var onlyItPedestrian = false
    private var realDesc = false
    private var realOnlyInfo = false
    private var speedFactorTaxi = 0
    private var useSingleViaMode = false
    var immediateStart = false
    var interval = 0

    init {
        // This runs after the superclass constructor, so these five flags are true whatever other
        // held.
        locationServerActive = true
        ptOptionsActive = true
        itOptionsActive = true
        imparedOptionsActive = true
        useRealtime = true
        // routeType is inherited but copied here. dateTime, stops and departArrMode are not
        // copied, so a copy starts with no stops, no time and departure mode.
        if (other is TripRequest2) {
            calcMonoPtTrip = other.calcMonoPtTrip
            routeType = other.routeType
            bikeTakeAlong = other.bikeTakeAlong
            calcMonoTrip = other.calcMonoTrip
            calcNumberOfTrips = other.calcNumberOfTrips
            computeMonomodalTripPedestrian = other.computeMonomodalTripPedestrian
            computeMonomodalTripTaxi = other.computeMonomodalTripTaxi
            noAlt = other.noAlt
            onlyItPedestrian = other.onlyItPedestrian
            realDesc = other.realDesc
            realOnlyInfo = other.realOnlyInfo
            speedFactorTaxi = other.speedFactorTaxi
            useSingleViaMode = other.useSingleViaMode
            immediateStart = other.immediateStart
            interval = other.interval
        }
    }

    override fun addParams(efa: Efa, builder: RequestBuilder) {
        super.addParams(efa, builder)
        builder.params.put("name_origin", stops.first().id)
        builder.params.put("type_origin", stops.first().type)
        // With stops [A, B, C, D], the loop runs for i = 1 and 2 and sends B as name_via1 and C as
        // name_via2. With [A, B, C], it sends B as plain name_via, and two stops send no via at
        // all.
        if (stops.size > 2) {
            // A single via stop is sent without an index suffix
            val singleVia = stops.size == 3
            for (i in 1 until stops.size - 1) {
                val stop = stops[i]
                val suffix = if (singleVia) "" else i.toString()
                builder.params.put("name_via$suffix", stop.id)
                builder.params.put("type_via$suffix", stop.type)
            }
        }
        builder.params.put("name_destination", stops.last().id)
        builder.params.put("type_destination", stops.last().type)
        dateTime?.let {
            builder.params.put("itdTime", it.toTimeString(efa.timeZone))
            builder.params.put("itdDate", it.toDateString(efa.timeZone))
        }
        if (calcMonoPtTrip) {
            builder.params.put("calcMonoPTTrip", "1")
        }
        if (bikeTakeAlong) {
            builder.params.put("bikeTakeAlong", "1")
        }
        if (calcMonoTrip) {
            builder.params.put("calcMonoTrip", "1")
        }
        // Zero means unset, so a count of 0 is never sent, and the same holds for speedFactorTaxi
        // and interval.
        if (calcNumberOfTrips != 0) {
            builder.params.put("calcNumberOfTrips", calcNumberOfTrips.toString())
        }
        if (computeMonomodalTripPedestrian) {
            builder.params.put("computeMonomodalTripPedestrian", "1")
        }
        if (computeMonomodalTripTaxi) {
            builder.params.put("computeMonomodalTripTaxi", "1")
        }
        // Only an arrival mode adds this key, and the departure case leaves it out.
        if (departArrMode.isArrival) {
            builder.params.put("itdTripDateTimeDepArr", "arr")
        }
        if (noAlt) {
            builder.params.put("noAlt", "1")
        }
        if (onlyItPedestrian) {
            builder.params.put("onlyITPedestrian", "1")
        }
        if (realDesc) {
            builder.params.put("realDesc", "1")
        }
        if (realOnlyInfo) {
            builder.params.put("realOnlyInfo", "1")
        }
        if (speedFactorTaxi != 0) {
            builder.params.put("speedFactorTaxi", speedFactorTaxi.toString())
        }
        if (useSingleViaMode) {
            builder.params.put("useSingleViaMode", "1")
        }
        if (immediateStart) {
            builder.params.put("immediateStart", "1")
        }
        if (interval != 0) {
            // The parameter key is intervall, with a double l, while the property is named
            // interval.
            builder.params.put("intervall", interval.toString())
        }
    }


    override fun getEndpoint(): String {
        return endpoint
    }

    companion object
}
