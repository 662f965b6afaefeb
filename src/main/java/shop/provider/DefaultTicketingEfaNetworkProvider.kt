/*
 * Builds EFA ticketing queries and turns their results into a data value paired with a
 * TicketingError. Each request method follows the same path: fill a request object, set a single
 * macro flag in extraParams, turn it into a query string with the held Efa, call the matching
 * EfaModule function, then split its Result into the response or the TicketingError carried by the
 * failure's ErrorException. The only state shared between calls is the Efa given to the
 * constructor, so the methods need no particular call order. Most methods return data with a null
 * error or null data with an error, but several can return both as null.
 */
package shop.provider

import kotlinx.serialization.Serializable
import model.Efa
import app.device.DateTime
import ticketing.http.EfaModule
import ticketing.data.ProductInstance
import ticketing.data.StopTariff
import ticketing.data.TicketStop
import ticketing.data.TicketDetail
import ticketing.data.TariffRegion
import ticketing.data.ZoneInfo
import ticketing.error.ErrorCode
import ticketing.error.ErrorException
import ticketing.error.TicketingError
import ticketing.Municipality
import efa.http.response.RelationsForOrigDestResponse
import app.ticket.xml.MunicipalityTicketRequest
import app.ticket.xml.TariffAreaRequest
import app.ticket.xml.TicketProductRequest
import app.ticket.xml.TicketTypeRequest
import xml.request.ProductInstanceRequest
import xml.request.RelationsForOrigDestRequest
import xml.request.StopTariffRequest
import xml.request.StopZoneRequest
import xml.request.TariffScopeRequest
import xml.request.TicketDetailsRequest

/**
 * Requests EFA based ticketing data.
 */
@Serializable
class DefaultTicketingEfaNetworkProvider(
    val efa: Efa,
) : ShopNetworkApi() {
    /** The name the requests below read the Efa under. */
    val defaultEfa: Efa get() = efa

    /**
     * The tariff is lowercased before sending, while ticketId, priceLevel and startTariffArea go
     * out as given. A successful response with a null or empty ticketDetails list is reported as
     * an error, not as empty data: for ticketDetails = [] the result is (null,
     * TicketingError(TicketDetailsNotAvailable code, "")).
     */
    override suspend fun requestTariffArea(
        tariff: String,
        date: DateTime,
        ticketId: String,
        priceLevel: String,
        startTariffArea: String?,
    ): Pair<List<TicketDetail>?, TicketingError?> {
        // EfaModule is referenced directly, not constructed, so this local only names it for the
        // call below.
        val efaModule = EfaModule
        val request = TariffAreaRequest().apply {
            setTariff(tariff.lowercase())
            setTicketId(ticketId)
            setDate(date)
            setPriceLevel(priceLevel)
            setStartTariffArea(startTariffArea)
            // extraParams is replaced by a one-entry map after the other setters run, so the macro
            // flag is the only extra parameter sent.
            this.extraParams = mapOf("ticketLibTariffAreaMacro" to "1")
        }

        // The query string depends on the Efa passed to the constructor, read through defaultEfa.
        val stringParams = request.toQueryString(defaultEfa)

        //Make network call
        val result = efaModule.requestTariffArea(stringParams)
        val response = result.getOrNull()

        // A failed Result is expected to hold an ErrorException, whose TicketingError is returned
        // unchanged. A successful Result always leaves this null.
        val error: TicketingError? =
            if (result.isFailure) {
                (result.exceptionOrNull() as ErrorException).error
            } else {
                null
            }


        //Map Response
        return when {
            // A success whose value is null matches neither part of this condition and falls to
            // the else branch, which then returns (null, null).
            error == null && response != null -> {
                if (response.ticketDetails.isNullOrEmpty())
                    Pair(
                        null,
                        TicketingError(
                            code = ErrorCode.TicketDetailsNotAvailable.code,
                            message = ""
                        )
                    )
                else Pair(response.ticketDetails, null)
            }

            else -> Pair(null, error)
        }
    }

    /**
     * Requests one ticket's details for a tariff, ticket and date, narrowed by the optional
     * relation, zones, product and price level. Only the tariff is lowercased.
     */
    override suspend fun requestTicketDetails(
        tariff: String,
        ticketId: String,
        date: DateTime,
        relationId: String?,
        priceLevel: String?,
        originZone: String?,
        targetZone: String?,
        productId: String?,
        viaZone: String?
    ): Pair<TicketDetail?, TicketingError?> {

        val efaModule = EfaModule
        val request = TicketDetailsRequest().apply {
            this.tariff = tariff.lowercase()
            this.ticketId = ticketId
            this.date = date
            // An empty relationId is sent as absent (null), not as an empty value, so "" and null
            // behave the same.
            this.relationId = if (relationId.isNullOrEmpty()) null else relationId
            this.priceLevel = priceLevel
            this.originZone = originZone
            this.targetZone = targetZone
            // The single viaZone argument fills only the first via-zone slot of the request.
            this.viaZone1 = viaZone
            this.productId = productId
            this.extraParams = mapOf("ticketLibTicketDetailMacro" to "1")
        }
        val stringParams = request.toQueryString(defaultEfa)
        //Make network call
        val result = efaModule.requestTicketDetails(stringParams)
        val response = result.getOrNull()
        val error: TicketingError? =
            if (result.isFailure) {
                (result.exceptionOrNull() as ErrorException).error
            } else {
                null
            }

        //Map Response
        return when {
            error == null && response != null -> {
                // response.ticket is returned without any emptiness check, so a success without a
                // ticket gives (null, null) rather than an error.
                Pair(response.ticket, null)
            }

            else -> Pair(null, error)
        }
    }

    /**
     * Lists the municipalities of a tariff authority, always dated at the moment of the call
     * because DateTime() is built here instead of taken as a parameter.
     */
    suspend fun requestMunicipalities(net: String): Pair<List<Municipality>?, TicketingError?> {
        val efaModule = EfaModule
        val request = MunicipalityTicketRequest().apply {
            setTariffAuthority(net.lowercase())
            setDate(DateTime())
            this.extraParams = mapOf("ticketLibMunicipalityMacro" to "1")
        }
        val stringParams = request.toQueryString(defaultEfa)
        //Make network call
        val result = efaModule.requestMunicipalities(stringParams)
        val response = result.getOrNull()
        val error: TicketingError? =
            if (result.isFailure) {
                (result.exceptionOrNull() as ErrorException).error
            } else {
                null
            }

        //Map Response
        return when {
            error == null && response != null -> {
                Pair(
                    response.municipalities?.map {
                        Municipality(
                            it.municipalityIndex,
                            it.name
                        )
                    },
                    null
                )
            }

            else -> Pair(null, error)
        }
    }

    /**
     * Returns the stops of one municipality, the id of the response's ticketInfo (null when there
     * is none), and an error. The three slots follow the same rule as the pairs: on failure, only
     * the error is set.
     */
    suspend fun requestMunicipalityStops(
        net: String,
        municipalityId: Int,
    ): Triple<List<TicketStop>?, String?, TicketingError?> {
        val efaModule = EfaModule
        val request = MunicipalityTicketRequest().apply {
            setTariffAuthority(net.lowercase())
            setMunicipalityId(municipalityId)
            setDate(DateTime())
            this.extraParams = mapOf("ticketLibMunicipalityMacro" to "1")
        }
        val stringParams = request.toQueryString(defaultEfa)
        val result = efaModule.requestMunicipalityStops(stringParams)
        val response = result.getOrNull()
        val error: TicketingError? =
            if (result.isFailure) {
                (result.exceptionOrNull() as ErrorException).error
            } else {
                null
            }

        //Map Response
        return when {
            error == null && response != null -> {
                // Each location becomes a TicketStop carrying the net argument as passed, not the
                // lowercased value sent in the request. countryId is the municipality id as text,
                // for example 42 becomes "42", and stopId is read from the location's properties
                // under the key "stopId".
                val listOfResult = response.municipalityLocations?.map {
                    TicketStop(
                        id = it.id,
                        name = it.name,
                        net = net,
                        municipalityName = it.parent?.name,
                        stopId = it.properties?.get("stopId"),
                        countryId = municipalityId.toString()
                    )
                }
                // This return exits the whole function from inside the when branch, giving the
                // same result as yielding the Triple as the branch value.
                return Triple(listOfResult, response.ticketInfo?.id, null)
            }

            else -> Triple(null, null, error)
        }
    }

    /**
     * Returns only the instances list. Any failure, a null response or missing instances all yield
     * null, so callers cannot tell an error from an empty answer. tariffAuthority is sent without
     * lowercasing.
     */
    suspend fun requestProductInstance(
        priceLevel: String,
        productId: String,
        tariffAuthority: String,
    ): List<ProductInstance>? {
        val efaModule = EfaModule
        val request = ProductInstanceRequest().apply {
            this.priceLevel = priceLevel
            this.productId = productId
            this.tariffAuthority = tariffAuthority
            this.extraParams = mapOf("ticketLibProductInstanceMacro" to "1")
        }

        val stringParams = request.toQueryString(defaultEfa)

        //Make network call
        val result = efaModule.requestProductInstance(stringParams)
        val response = result.getOrNull()

        return response?.instances
    }

    /**
     * Unlike the other methods, this one performs no mapping and hands back the raw response next
     * to the error.
     */
    internal suspend fun requestRelationsForOrigDest(
        origin: String,
        destination: String,
        tariff: String,
        productId: String,
        dateTime: DateTime,
    ): Pair<RelationsForOrigDestResponse?, TicketingError?> {

        // Only destination is lowercased. Origin, tariff and productId are sent as given.
        val request = RelationsForOrigDestRequest(
            destination = destination.lowercase(),
            dateTime = dateTime,
            tariff = tariff,
            origin = origin,
            productId = productId
        )

        val stringParams = request.toQueryString(defaultEfa)

        val efaModule = EfaModule

        //Make network call
        val result = efaModule.requestRelationOrigDest(stringParams)
        val response = result.getOrNull()

        val error: TicketingError? =
            if (result.isFailure) {
                (result.exceptionOrNull() as ErrorException).error
            } else {
                null
            }
        //Map Response
        return Pair(
            response,
            error
        )
    }

    /**
     * Looks up stop tariffs by stop name, which may be null, for a ticket type and date. Here the
     * tariff is sent exactly as given, without lowercasing.
     */
    suspend fun requestStopTariff(
        tariff: String,
        ticketType: String,
        name: String?,
        date: DateTime,
    ): Pair<List<StopTariff>?, TicketingError?> {
        val efaModule = EfaModule
        val request = StopTariffRequest().apply {
            this.stopName = name
            this.tariff = tariff
            this.date = date
            this.ticketType = ticketType
            this.extraParams = mapOf("ticketLibStopTariffMacro" to "1")
        }
        val stringParams = request.toQueryString(defaultEfa)
        //Make network call
        val result = efaModule.requestStopTariff(stringParams)
        val response = result.getOrNull()
        val error: TicketingError? =
            if (result.isFailure) {
                (result.exceptionOrNull() as ErrorException).error
            } else {
                null
            }

        //Map Response
        return when {
            error == null && response != null -> {
                // stopTariffs is passed through even when it is null or empty, with a null error.
                Pair(
                    response.stopTariffs,
                    null
                )
            }

            else -> Pair(null, error)
        }
    }

    /**
     * Looks up the zone information for a stop name at an optional price level and date.
     */
    suspend fun requestStopZone(
        priceLevel: String?,
        name: String?,
        date: DateTime,
    ): Pair<List<ZoneInfo>?, TicketingError?> {
        val efaModule = EfaModule
        val request = StopZoneRequest().apply {
            this.priceLevel = priceLevel
            this.stopName = name
            this.date = date
            this.extraParams = mapOf("ticketLibStopZoneMacro" to "1")
        }
        val stringParams = request.toQueryString(defaultEfa)
        //Make network call
        val result = efaModule.requestStopZone(stringParams)
        val response = result.getOrNull()
        val error: TicketingError? =
            if (result.isFailure) {
                (result.exceptionOrNull() as ErrorException).error
            } else {
                null
            }

        //Map Response
        return when {
            error == null && response != null -> {
                // Only the first instance's zoneInfos are used, and any later instances are
                // ignored. An empty or null instances list yields (null, null).
                Pair(
                    response.instances?.firstOrNull()?.zoneInfos,
                    null
                )
            }

            else -> Pair(null, error)
        }
    }

    /**
     * Fetches the tariff regions for a net, optionally narrowed by a relation. As in
     * requestTicketDetails, an empty relationId is sent as null.
     */
    suspend fun requestTariffRegions(
        relationId: String?,
        net: String,
    ): Pair<List<TariffRegion>?, TicketingError?> {

        val efaModule = EfaModule
        val request = TariffScopeRequest().apply {
            this.relationId = if (relationId.isNullOrEmpty()) null else relationId
            this.net = net.lowercase()
            this.extraParams = mapOf("ticketLibTariffScopeMacro" to "1")
        }
        val stringParams = request.toQueryString(defaultEfa)
        //Make network call
        val result = efaModule.requestTariffScope(stringParams)
        val response = result.getOrNull()
        val error: TicketingError? =
            if (result.isFailure) {
                (result.exceptionOrNull() as ErrorException).error
            } else {
                null
            }

        //Map Response
        return when {
            error == null && response != null -> {
                // The returned region objects are modified in place, so each one carries the
                // caller's net exactly as passed. For example, net "ABC" is sent as "abc", but
                // every region keeps "ABC".
                response.tariffRegions?.let {
                    it.forEach { tariffRegion -> tariffRegion.net = net }
                }

                Pair(
                    response.tariffRegions,
                    null
                )
            }

            else -> Pair(null, error)
        }
    }

    /**
     * The caller's extras map goes through setExtras as a separate field from extraParams, so the
     * macro flag set afterwards does not replace it. An empty tickets list is turned into the
     * TicketDetailsNotAvailable error, as in requestTariffArea.
     */
    suspend fun requestTicketProduct(
        tariff: String,
        date: DateTime,
        ticketId: String,
        extras: Map<String, String>?,
    ): Pair<List<TicketDetail>?, TicketingError?> {
        val efaModule = EfaModule
        val request = TicketProductRequest().apply {
            setTariff(tariff.lowercase())
            setTicketId(ticketId)
            setDate(date)
            setExtras(extras)
            this.extraParams = mapOf("ticketLibTicketProductMacro" to "1")
        }
        val stringParams = request.toQueryString(defaultEfa)
        //Make network call
        val result = efaModule.requestTicketProduct(stringParams)
        val response = result.getOrNull()
        val error: TicketingError? =
            if (result.isFailure) {
                (result.exceptionOrNull() as ErrorException).error
            } else {
                null
            }

        //Map Response
        return when {
            error == null && response != null -> {
                if (response.tickets.isNullOrEmpty())
                    Pair(
                        null,
                        TicketingError(
                            code = ErrorCode.TicketDetailsNotAvailable.code,
                            message = ""
                        )
                    )
                else Pair(response.tickets, null)
            }

            else -> Pair(null, error)
        }
    }

    /**
     * Lists the tickets of one type for a tariff and date. Only the tariff is lowercased, and type
     * is sent as given.
     */
    suspend fun requestTicketType(
        tariff: String,
        date: DateTime,
        type: String,
    ): Pair<List<TicketDetail>?, TicketingError?> {
        val efaModule = EfaModule
        val request = TicketTypeRequest().apply {
            setTariff(tariff.lowercase())
            setType(type)
            setDate(date)
            this.extraParams = mapOf("ticketLibTicketTypeMacro" to "1")
        }
        val stringParams = request.toQueryString(defaultEfa)
        //Make network call
        val result = efaModule.requestTicketType(stringParams)
        val response = result.getOrNull()
        val error: TicketingError? =
            if (result.isFailure) {
                (result.exceptionOrNull() as ErrorException).error
            } else {
                null
            }

        //Map Response
        return when {
            error == null && response != null -> {
                // A null or empty tickets list becomes (null, TicketingError) with the
                // TicketDetailsNotAvailable code and an empty message. Otherwise the list is
                // returned with a null error.
                if (response.tickets.isNullOrEmpty())
                    Pair(
                        null,
                        TicketingError(
                            code = ErrorCode.TicketDetailsNotAvailable.code,
                            message = ""
                        )
                    )
                else Pair(response.tickets, null)
            }

            else -> Pair(null, error)
        }
    }
}
