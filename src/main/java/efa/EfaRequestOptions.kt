package efa

import model.Efa
import http.RequestBuilder
import io.ktor.http.URLBuilder
import model.buildRequest

/**
 * Collects request options and writes them as query parameters. Subclasses must override endpoint
 * and may extend addParams.
 */
open class EfaRequestOptions(other: EfaRequestOptions? = null) {
    companion object {}

    /**
     * The base getter throws NullPointerException, so toQueryString only works on a subclass that
     * overrides this.
     */
    open fun getEndpoint(): String = throw NullPointerException()

    @Suppress("unused")
    private val baseUrl = ""
    var sessionId: String? = null
    var requestId: String? = null
    var useRealtime: Boolean = false
    var outputFormat: String = "RapidJSON"
    var outputOptionsActive: Boolean = false
    var language: String = ""
    /**
     * Defaults to true, so "stateless=1" is sent unless cleared.
     */
    var stateless: Boolean = true
    var coordListOutputFormat: String = "STRING"
    var coordOutputFormat: String = "WGS84[DD.ddddd]"
    /**
     * Always sent, even when 0, unlike the other options.
     */
    var coordOutputFormatTrail: Int = 0
    var lengthUnit: String = ""
    var allInterchangesAsLegs: Boolean = false
    var useElevationData: Boolean = false
    var useStopPts: Boolean = false
    var calcOneDirection: Boolean = false
    var convertCoord2LocationServer: Boolean = false
    var convertPOIsITKernel2LocationServer: Boolean = false
    var coordOutputZ: Boolean = false
    var coordOutputNiveau: Boolean = false
    var wheelchair: Boolean = false
    var locationServerActive: Boolean = false
    var locationInfoActive: Boolean = false
    var nameArea: String = ""
    var nameEx: String = ""
    var nameKey: String = ""
    var changeSpeed: String = ""

    /**
     * Each key becomes a name suffix. For example, key "100" with value "5" sends
     * trITMOTvalue100=5.
     */
    var trITMOTValues: Map<String, String> = emptyMap()
    var trITArrMOTValues: Map<String, String> = emptyMap()
    var trITDepMOTValues: Map<String, String> = emptyMap()

    /**
     * Each entry sends inclMOT_<entry>=1 along with includedMeans=checkbox. An empty list sends
     * neither.
     */
    var includedMeans: List<String> = emptyList()
    var excludedMeans: List<String> = emptyList()

    var routeType: String = ""

    var lineRestriction: String = ""

    /**
     * Added after all built-in options and before version, under the key as given.
     */
    var extraParams: Map<String, String> = emptyMap()

    var defaultCoordFormat = "WGS84[DD.ddddd]"

    var assistance = false
    var lowPlatformVhcl = false
    var needElevatedPlt = false
    var noElevators = false
    var noEscalators = false
    var noSolidStairs = false
    var imparedOptionsActive = false
    var itOptionsActive = false
    var ptOptionsActive = false
    var mapOption = false
    var mergeDir = false
    var mergeProj = false
    var mergeSup = false
    var deleteAssignedStops = false
    var doNotSearchForStops = false
    var externRealtime = false
    var mustExcl = false
    var selLine = false
    var snapHouseNum = false
    var useProxFootSearch = false
    var plSpec = false
    var prepareOdvMode = false

    // Copies the options of another instance; session id, request id, useRealtime and extraParams are not taken over.
    init {
        // Lists and maps are assigned by reference, so both instances share the same collections.
        if (other != null) {
            assistance = other.assistance
            calcOneDirection = other.calcOneDirection
            changeSpeed = other.changeSpeed
            convertCoord2LocationServer = other.convertCoord2LocationServer
            convertPOIsITKernel2LocationServer = other.convertPOIsITKernel2LocationServer
            coordListOutputFormat = other.coordListOutputFormat
            coordOutputFormat = other.coordOutputFormat
            coordOutputFormatTrail = other.coordOutputFormatTrail
            coordOutputNiveau = other.coordOutputNiveau
            coordOutputZ = other.coordOutputZ
            deleteAssignedStops = other.deleteAssignedStops
            doNotSearchForStops = other.doNotSearchForStops
            excludedMeans = other.excludedMeans
            externRealtime = other.externRealtime
            imparedOptionsActive = other.imparedOptionsActive
            includedMeans = other.includedMeans
            itOptionsActive = other.itOptionsActive
            language = other.language
            lengthUnit = other.lengthUnit
            lineRestriction = other.lineRestriction
            locationInfoActive = other.locationInfoActive
            locationServerActive = other.locationServerActive
            lowPlatformVhcl = other.lowPlatformVhcl
            mapOption = other.mapOption
            mergeDir = other.mergeDir
            mergeProj = other.mergeProj
            mergeSup = other.mergeSup
            mustExcl = other.mustExcl
            nameArea = other.nameArea
            nameEx = other.nameEx
            nameKey = other.nameKey
            needElevatedPlt = other.needElevatedPlt
            noElevators = other.noElevators
            noEscalators = other.noEscalators
            noSolidStairs = other.noSolidStairs
            outputFormat = other.outputFormat
            outputOptionsActive = other.outputOptionsActive
            plSpec = other.plSpec
            prepareOdvMode = other.prepareOdvMode
            ptOptionsActive = other.ptOptionsActive
            routeType = other.routeType
            selLine = other.selLine
            snapHouseNum = other.snapHouseNum
            stateless = other.stateless
            trITMOTValues = other.trITMOTValues
            trITArrMOTValues = other.trITArrMOTValues
            trITDepMOTValues = other.trITDepMOTValues
            useProxFootSearch = other.useProxFootSearch
            useStopPts = other.useStopPts
            allInterchangesAsLegs = other.allInterchangesAsLegs
            useElevationData = other.useElevationData
            wheelchair = other.wheelchair
            defaultCoordFormat = other.defaultCoordFormat
        }
    }

    /**
     * Strings are sent only when non-empty. requestId and sessionId are sent whenever non-null,
     * including an empty string. Subclasses overriding this keep these parameters only if they
     * call super.
     */
    open fun addParams(efa: Efa, builder: RequestBuilder): Unit = with(builder) {
        if (changeSpeed.isNotEmpty()) {
            params.put("changeSpeed", changeSpeed)
        }
        if (coordListOutputFormat.isNotEmpty()) {
            params.put("coordListOutputFormat", coordListOutputFormat)
        }
        if (coordOutputFormat.isNotEmpty()) {
            params.put("coordOutputFormat", coordOutputFormat)
        }
        // The marker and every exclMOT_<entry>=1 are added only for a non-empty list.
        if (excludedMeans.isNotEmpty()) {
            params.put("excludedMeans", "checkbox")
            excludedMeans.forEach { params.put("exclMOT_$it", "1") }
        }
        if (includedMeans.isNotEmpty()) {
            params.put("includedMeans", "checkbox")
            includedMeans.forEach { params.put("inclMOT_$it", "1") }
        }

        // Boolean options are only sent when set, with the value "1".
        fun flag(name: String, value: Boolean) {
            if (value) params.put(name, "1")
        }

        flag("assistance", assistance)
        flag("calcOneDirection", calcOneDirection)
        flag(
            "convertCoord2LocationServer",
            convertCoord2LocationServer,
        )
        flag(
            "convertPOIsITKernel2LocationServer",
            convertPOIsITKernel2LocationServer,
        )
        flag("deleteAssignedStops", deleteAssignedStops)
        flag("doNotSearchForStops", doNotSearchForStops)
        flag("externRealtime", externRealtime)
        flag("imparedOptionsActive", imparedOptionsActive)
        flag("itOptionsActive", itOptionsActive)
        flag("locationInfoActive", locationInfoActive)
        flag("locationServerActive", locationServerActive)
        flag("lowPlatformVhcl", lowPlatformVhcl)
        // The parameter name "mAP" differs from the property name mapOption.
        flag("mAP", mapOption)
        flag("mergeDir", mergeDir)
        flag("mergeProj", mergeProj)
        flag("mergeSup", mergeSup)
        flag("mustExcl", mustExcl)
        flag("needElevatedPlt", needElevatedPlt)
        flag("noElevators", noElevators)
        flag("noEscalators", noEscalators)
        flag("noSolidStairs", noSolidStairs)
        flag("outputOptionsActive", outputOptionsActive)
        flag("plSpec", plSpec)
        flag("prepareOdvMode", prepareOdvMode)
        flag("ptOptionsActive", ptOptionsActive)
        flag("selLine", selLine)
        flag("snapHouseNum", snapHouseNum)
        flag("stateless", stateless)
        flag("useProxFootSearch", useProxFootSearch)
        // Sent from this instance's own value, because the copy constructor does not take
        // useRealtime over.
        flag("useRealtime", useRealtime)
        flag("useStopPts", useStopPts)
        flag("useElevationData", useElevationData)
        flag("allInterchangesAsLegs", allInterchangesAsLegs)
        flag("coordOutputZ", coordOutputZ)
        flag("coordOutputNiveau", coordOutputNiveau)
        flag("wheelchair", wheelchair)
        if (language.isNotEmpty()) {
            params.put("language", language)
        }
        if (lengthUnit.isNotEmpty()) {
            params.put("lengthUnit", lengthUnit)
        }
        if (lineRestriction.isNotEmpty()) {
            params.put("lineRestriction", lineRestriction)
        }
        if (nameArea.isNotEmpty()) {
            params.put("nameArea", nameArea)
        }
        if (nameEx.isNotEmpty()) {
            params.put("nameEx", nameEx)
        }
        if (nameKey.isNotEmpty()) {
            params.put("nameKey", nameKey)
        }
        if (outputFormat.isNotEmpty()) {
            params.put("outputFormat", outputFormat)
        }
        if (routeType.isNotEmpty()) {
            params.put("routeType", routeType)
        }
        params.put("coordOutputFormatTrail", coordOutputFormatTrail.toString())

        // requestID and sessionID use an upper-case "ID", unlike the property names.
        requestId?.let {
            params.put("requestID", it)
        }
        sessionId?.let {
            params.put("sessionID", it)
        }
        trITMOTValues.forEach { (k, v) -> params.put("trITMOTvalue$k", v) }
        trITArrMOTValues.forEach { (k, v) -> params.put("trITArrMOTvalue$k", v) }
        trITDepMOTValues.forEach { (k, v) -> params.put("trITDepMOTvalue$k", v) }
        for ((k, v) in extraParams) {
            params.put(k, v)
        }

        // Always added last, with a fixed value.
        params.put("version", "10.6.14.22")
    }

    /**
     * The builder is created for the subclass endpoint first, then the options are added to it.
     * The result depends on addParams order.
     */
    fun toQueryString(efa: Efa): String {
        val builder = RequestBuilder(URLBuilder.buildRequest(efa, getEndpoint()))
        addParams(efa, builder)
        return builder.build()
    }
}
