/*
 * Models the ticket details for one booking as a tree that kotlinx.serialization can encode, and
 * toJson turns the whole tree into one JSON string. The top level holds the journey endpoints,
 * price, refund, voucher and a list of trips. Each trip holds its tariff, per-tariff price shares
 * and the adults, children and bikes as passenger entries, each with its caps. Every property has
 * a fixed JSON key through SerialName, so renaming a Kotlin property leaves the JSON unchanged.
 * toJson uses the default Json instance, which leaves out any property still equal to its default,
 * so a voucher of 0.0 produces no "Voucher" key.
 */
package app.payment3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ticketing.shop.CommonOption

/**
 * Backend data class for ticket details provided by CiBo
 */
@Serializable
@SerialName("net.belteria.ticketing.http.model.shop.CiBoTicketDetails")
data class CiBoTicketDetails(
    @SerialName("ID")
    val id: Long,
    @SerialName("Origin")
    val origin: String,
    @SerialName("Departure")
    val departure: String,
    @SerialName("Destination")
    val destination: String,
    @SerialName("Arrival")
    val arrival: String,
    @SerialName("Price")
    val price: Double,
    @SerialName("Refund")
    val refund: Double,
    @SerialName("Voucher")
    val voucher: Double = 0.0,
    @SerialName("Trips")
    val trips: List<Trip>
) {
    /** The details as JSON, for the Dart side. */
    fun toJson(): String = Json.encodeToString(serializer(), this)

    /**
     * One named cap applied to a passenger, holding the sum before it, its time type, its limit
     * and whether the limit was reached. limitReached is stored as received; nothing here derives
     * it from sumBefore and limit.
     */
    @Serializable
    @SerialName("net.belteria.ticketing.http.model.shop.CiBoTicketDetails.AppliedCap")
    data class AppliedCap(
        @SerialName("Name")
        val name: String,
        @SerialName("SumBefore")
        val sumBefore: Double,
        @SerialName("TimeType")
        val timeType: String,
        @SerialName("Limit")
        val limit: Double,
        @SerialName("LimitReached")
        val limitReached: Boolean
    )

    /**
     * The pricing data for one passenger entry, with a cap and a sum-before value for each of the
     * community, authority and country levels, plus first-class sums. No field is computed from
     * another here. extraCosts, appliedCaps and commonOptions have defaults, so toJson leaves them
     * out when they are 0.0, empty or null. partialTripProductNumber is nullable but has no
     * default, so it is written even when null. commonOptions is encoded by
     * DependencyListSerializer instead of the standard list serializer.
     */
    @Serializable
    @SerialName("net.belteria.ticketing.http.model.shop.CiBoTicketDetails.PassengerInfo")
    data class PassengerInfo(
        @SerialName("Number")
        val number: Int,
        @SerialName("ExtraCosts")
        val extraCosts: Double = 0.0,
        @SerialName("AppliedCaps")
        val appliedCaps: List<AppliedCap> = emptyList(),
        @SerialName("CommunityCap")
        val communityCap: Double,
        @SerialName("CommunitySumBefore")
        val communitySumBefore: Double,
        @SerialName("AuthorityCap")
        val authorityCap: Double,
        @SerialName("AuthoritySumBefore")
        val authoritySumBefore: Double,
        @SerialName("CountryCap")
        val countryCap: Double,
        @SerialName("CountrySumBefore")
        val countrySumBefore: Double,
        @SerialName("PartialTripPrice")
        val partialTripPrice: Double,
        @SerialName("Percent")
        val percent: Double,
        @SerialName("PartialTripProductNumber")
        val partialTripProductNumber: String?,
        @SerialName("PartialTripNRWCapUsed")
        val partialTripNRWCapUsed: Boolean,
        @SerialName("CommunitySumBeforeFirstClass")
        val communitySumBeforeFirstClass: Double,
        @SerialName("AuthoritySumBeforeFirstClass")
        val authoritySumBeforeFirstClass: Double,
        @SerialName("CountrySumBeforeFirstClass")
        val countrySumBeforeFirstClass: Double,
        @SerialName("CommonOptions")
        @Serializable(with = DependencyListSerializer::class)
        val commonOptions: List<CommonOption>? = null
    )

    /**
     * One leg of the journey, with times and stop codes stored as strings and its price recorded
     * with and without the trip cap. Those three price fields are kept side by side and are not
     * checked against each other. Adults, children and bikes are all required lists, and any of
     * them may be empty. Null discountCard and tripCapType, and fixedRate or workingPrice at 0.0,
     * are left out by toJson.
     */
    @Serializable
    @SerialName("net.belteria.ticketing.http.model.shop.CiBoTicketDetails.Trip")
    data class Trip(
        @SerialName("TimeOrigin")
        val timeOrigin: String,
        @SerialName("StopOrigin")
        val stopOrigin: String,
        @SerialName("StopNameOrigin")
        val stopNameOrigin: String,
        @SerialName("TimeDestination")
        val timeDestination: String,
        @SerialName("StopDestination")
        val stopDestination: String,
        @SerialName("StopNameDestination")
        val stopNameDestination: String,
        @SerialName("JourneyTariff")
        val journeyTariff: String,
        @SerialName("JourneyTariffOrigin")
        val journeyTariffOrigin: String,
        @SerialName("ServiceClass")
        val serviceClass: Int,
        @SerialName("CommonOptions")
        @Serializable(with = DependencyListSerializer::class)
        val commonOptions: List<CommonOption>? = null,
        @SerialName("DiscountCard")
        val discountCard: String? = null,
        @SerialName("FixedRate")
        val fixedRate: Double = 0.0,
        @SerialName("BasePrice")
        val basePrice: Double,
        @SerialName("WorkingPrice")
        val workingPrice: Double = 0.0,
        @SerialName("PeriodOfValidity")
        val periodOfValidity: Long,
        @SerialName("LinearDistance")
        val linearDistance: Double,
        @SerialName("DurationOfTrip")
        val durationOfTrip: Long,
        @SerialName("TripPricePercentage")
        val tripPricePercentage: List<TripPricePercentage>,
        @SerialName("PriceWithoutTripCap")
        val priceWithoutTripCap: Double,
        @SerialName("TripCapType")
        val tripCapType: String? = null,
        @SerialName("TripCapPrice")
        val tripCapPrice: Double,
        @SerialName("PriceWithTripCap")
        val priceWithTripCap: Double,
        @SerialName("Adults")
        val adults: List<PassengerInfo>,
        @SerialName("Children")
        val children: List<PassengerInfo>,
        @SerialName("Bikes")
        val bikes: List<PassengerInfo>,
        @SerialName("PRReduction")
        val prReduction: Boolean
    )

    /**
     * The share of a trip's price that falls to one tariff, given as a price per km and a percent.
     * A Trip holds a list of these, one per tariff.
     */
    @Serializable
    @SerialName("net.belteria.ticketing.http.model.shop.CiBoTicketDetails.TripPricePercentage")
    data class TripPricePercentage(
        @SerialName("Tariff")
        val tariff: String,
        @SerialName("KmPrice")
        val kmPrice: Double,
        @SerialName("Percent")
        val percent: Double
    )
}
