/*
 * Turns the option entries of a ticket product's JSON configuration into typed ProductOption
 * objects, with one method per option key. Each method reads its own key from the same options
 * object, and most follow one pattern: an object value yields an option configured from its
 * fields, an explicit JSON null yields a default option, and an absent key yields null. The
 * "Hidden" flag, with "hidden" as a fallback, is inverted into isVisible in most methods. The
 * hKeep flags passed by callers feed isEnabled or drop date bounds. The parser keeps no state
 * between calls, so its methods can run in any order on the same JSON.
 */
package app.solvatix

import app.device.DateTime
import app.device.DateTimeCodec
import app.ticketing.extensions.plusTime
import app.ticketing.extensions.toStringMap
import app.ticketing.extensions.withStartOfWeek
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import ticketing.JsonConfigs
import ticketing.PriceLevel
import ticketing.TicketClass
import ticketing.AuthorizationPermissionProductionOption
import ticketing.DateTimeProductOption
import ticketing.EndStopProductOption
import ticketing.EndZoneIdProductOption
import ticketing.FirstClassProductOption
import ticketing.LicensePlateProductOption
import ticketing.OriginStopTariffAuthorityAssignedIdProductOption
import ticketing.OriginZoneIdProductOption
import ticketing.OriginZoneNameProductOption
import ticketing.PassengerInfoProductOption
import ticketing.PassengerTypeProductOption
import ticketing.PriceLevelCodeProductOption
import ticketing.PriceLevelProductionOption
import ticketing.ProductNumberOption
import ticketing.ProductOption
import ticketing.RelationIdStopZoneProductionOption
import ticketing.RelationIdTariffAreaProductOption
import ticketing.RelationIdTicketProductOption
import ticketing.RelationIdTicketTypeProductionOption
import ticketing.RelationIdValueProductionOption
import ticketing.RelationProductOption
import ticketing.RequiredTicketClassProductOption
import ticketing.RequiredTicketNumberProductOption
import ticketing.RouteAreasProductOption
import ticketing.StartStopProductOption
import ticketing.TargetZoneIdProductOption
import ticketing.TargetZoneNameProductOption
import ticketing.ValidUntilProductOption
import ticketing.blueprint.Authorization
import ticketing.blueprint.ChildProductBlueprint
import ticketing.data.RelationArea

class OptionsParser {

    companion object {
        /**
         * Builds a new parser on each call; the parser keeps no state to share between instances.
         */
        fun create(s: String?): OptionsParser {
            return OptionsParser()
        }
    }

    /**
     * Accepts three shapes under "TicketHolder". An object sets visibility, passenger count and
     * attributes. A bare value or JSON null gives a default option. An absent key or an array
     * returns null.
     */
    fun ticketHolderOption(optionsJson: JsonObject): PassengerInfoProductOption? {
//        "TicketHolder": null

//        "TicketHolder": {
//            "Hidden": false | true
//            "Count": int
//            "Attributes": [ string ]
//        }

        return if (optionsJson["TicketHolder"] is JsonObject) {
            val obj = optionsJson["TicketHolder"] as JsonObject

            // "Hidden" wins over "hidden" whenever its key exists, even when it holds JSON null. A
            // value that is not a boolean literal makes .boolean throw instead of falling back to
            // false; the same holds in every method that reads Hidden this way.
            val respectDataHidden: Boolean =
                (obj["Hidden"] ?: obj["hidden"])?.jsonPrimitive?.boolean ?: false

            // Count defaults to 1 when missing; a value that is not an integer makes .int throw.
            val userDataMinimumCount: Int =
                obj["Count"]?.jsonPrimitive?.int ?: 1

            // Attributes that are missing or not an array leave attributes null. Every element
            // must be a primitive or jsonPrimitive throws, and primitives are kept as their
            // content text.
            val userDataAttributes: List<String>? = (obj["Attributes"] as? JsonArray)
                ?.map { it.jsonPrimitive.content }
                ?.toMutableList()

            PassengerInfoProductOption(
                isVisible = !respectDataHidden,
                numberOfPassengers = userDataMinimumCount,
                attributes = userDataAttributes
            )
        } else if (optionsJson["TicketHolder"] is JsonNull || optionsJson["TicketHolder"] is JsonPrimitive) {
            // A bare string, number or boolean here is treated like null and gives the default
            // option.
            PassengerInfoProductOption()

        } else {
            null
        }
    }

    /**
     * An object or JSON null gives an option; any other value, such as a plain string or boolean,
     * and an absent key return null.
     */
    fun validUntilOption(optionsJson: JsonObject): ValidUntilProductOption? {
//        "ValidUntil": null
//
//        "ValidUntil": {
//            "Hidden": false | true
//        }

        return if (optionsJson["ValidUntil"] is JsonObject) {
            val obj = optionsJson["ValidUntil"] as JsonObject

            val isInputHidden: Boolean =
                (obj["Hidden"] ?: obj["hidden"])?.jsonPrimitive?.boolean ?: false

            ValidUntilProductOption(isVisible = !isInputHidden)
        } else if (optionsJson["ValidUntil"] is JsonNull) {
            ValidUntilProductOption()
        } else {
            null
        }
    }

    /**
     * Always returns an option; without an authorization its documentTypes are null.
     */
    fun authorizationRequiredOption(authorization: Authorization? = null): AuthorizationPermissionProductionOption {
        return AuthorizationPermissionProductionOption(documentTypes = authorization?.documentTypes)
    }

    /**
     * Picks a date option from "ValidFrom" by precedence. A non-empty Values array fixes the date;
     * otherwise PreSale "now" gives the fixed-now option; otherwise Type selects a date, week,
     * month or generic date-time picker. A missing or non-object ValidFrom returns null. When
     * hKeepValidFromDate is true, the date, month and generic pickers get no earliest or latest
     * bound.
     */
    fun validFromOption(optionsJson: JsonObject, hKeepValidFromDate: Boolean): DateTimeProductOption? {
//        "ValidFrom": {
//            "Hidden": bool (optional)
//            "PreSale": "30d" or "now" or nothing
//            "Type": "date" or "week" or "month"
//            "Values": [
//                {
//                    "Value": "2020-01-25T00:00:00"
//                }
//            ]
//        }

        return (optionsJson["ValidFrom"] as? JsonObject)?.let { it ->
            val isInputHidden: Boolean = (it["Hidden"] ?: it["hidden"])?.jsonPrimitive?.boolean ?: false

            // PreSale is read as a day count after every "d" is stripped, so "30d" gives 30. "now"
            // leaves the count null and sets preSaleNow. Any other text that is not digits once
            // stripped leaves both unset.
            var preSaleDays: Int? = null
            var preSaleNow = false
            if (it.containsKey("PreSale")) {
                val strPreSale = it["PreSale"]!!.jsonPrimitive.content
                preSaleDays =
                    strPreSale.replace("d", "").toIntOrNull()
                preSaleNow = (strPreSale == "now")
            }

            // Type is kept as raw content, so a missing or unmatched value falls through to the
            // generic date-time branch below.
            val validFromType: String? =
                if (it.containsKey("Type")) it["Type"]!!.jsonPrimitive.content else null

            val optionsArray =
                (it["Values"] ?: it["values"]) as? JsonArray
            if (optionsArray != null && optionsArray.isNotEmpty()) {
                // Only the first entry is used. It must be an object whose Value DateTimeCodec can
                // parse, otherwise the cast or a !! throws. The same parsed value supplies both
                // date and time, and the option is created not editable.
                val fixedDate: DateTime = DateTimeCodec.parse((optionsArray.first() as JsonObject)["Value"]!!.jsonPrimitive.content)!!
                DateTimeProductOption.createFixedDateTimeOption(
                    fixedDate = fixedDate,
                    fixedTime = fixedDate,
                    isVisible = !isInputHidden, isEnabled = false
                )
            } else if (preSaleNow) {
                DateTimeProductOption.createFixedNowOption(
                    isVisible = !isInputHidden
                )
            } else {
                when (validFromType) {
                    "date" -> {
                        // Date picker with time fixed at hour 0, minute 0. With hKeepValidFromDate
                        // false, the earliest date is a fresh DateTime(). If PreSale gave days,
                        // the latest date is that many days later, so "30d" opens a 30-day window.
                        val minStartDate = DateTime(hour = 0, minute = 0)
                        var maxStartDate: DateTime? = null
                        var maxEndDate: DateTime? = null

                        if (!hKeepValidFromDate) {
                            maxStartDate = DateTime()

                            if (preSaleDays != null)
                                maxEndDate =
                                    DateTime().plusTime(days = preSaleDays.toInt())
                        }

                        DateTimeProductOption.createFixedTimeOption(
                            fixedTime = minStartDate,
                            isVisible = !isInputHidden, earliestDate = maxStartDate, latestDate = maxEndDate
                        )
                    }

                    "week" -> {
                        // The week picker starts at the week start of a fresh DateTime() and
                        // ignores hKeepValidFromDate. With "14d" the latest date is 14 days after
                        // that week start, and the week start also serves as the initial value.
                        val min = DateTime().withStartOfWeek()

                        DateTimeProductOption.createWeekOption(
                            fixedTime = DateTime(hour = 0, minute = 0),
                            earliestDate = min,
                            latestDate = when {
                                preSaleDays != null -> min.plusTime(days = preSaleDays.toInt())
                                else -> null
                            },
                            initialData = min,
                            isVisible = !isInputHidden
                        )
                    }

                    "month" -> {
                        // Month picker with the same bounds rule as the date branch, passed to
                        // createMonthYearOption.
                        val minStartDate = DateTime(hour = 0, minute = 0)
                        var maxStartDate: DateTime? = null
                        var maxEndDate: DateTime? = null

                        if (!hKeepValidFromDate) {
                            maxStartDate = DateTime()

                            if (preSaleDays != null)
                                maxEndDate = DateTime().plusTime(days = preSaleDays.toInt())
                        }

                        DateTimeProductOption.createMonthYearOption(
                            fixedTime = minStartDate,
                            earliestDate = maxStartDate,
                            latestDate = maxEndDate,
                            isVisible = !isInputHidden
                        )
                    }

                    else -> {
                        // Generic picker: the latest bound is counted from 23:59 on the year,
                        // month and day taken from DateTime(), not from the earliest bound. So
                        // "2d" ends at 23:59 two days on. minEndDate is only a base for that bound
                        // and is not passed on.
                        var minEndDate: DateTime? = null
                        var maxStartDate: DateTime? = null
                        var maxEndDate: DateTime? = null

                        if (!hKeepValidFromDate) {
                            minEndDate = DateTime(
                                DateTime().year,
                                DateTime().month,
                                DateTime().day,
                                23, 59
                            )
                            maxStartDate = DateTime()

                            if (preSaleDays != null)
                                maxEndDate = minEndDate?.plusTime(days = preSaleDays.toInt())
                        }

                        DateTimeProductOption.createDateTimeOption(
                            earliestDate = maxStartDate,
                            latestDate = maxEndDate,
                            isVisible = !isInputHidden
                        )
                    }
                }
            }
        }
    }

    fun destinationStopOption(optionsJson: JsonObject, hKeepEndStop: Boolean = true): EndStopProductOption? {
        // An object sets visibility, editability from hKeepEndStop and an optional stop filter.
        // JSON null gives a default option; other values or an absent key return null.
        return if (optionsJson["DestinationStop"] is JsonObject) {
            val obj = optionsJson["DestinationStop"] as JsonObject

            val isInputHidden: Boolean = (obj["Hidden"] ?: obj["hidden"])?.jsonPrimitive?.boolean ?: false
            // A Filter that is missing or not an object becomes an empty map in the option below.
            val filterStops: Map<String, String>? =  (obj["Filter"] as? JsonObject)?.toStringMap()

            EndStopProductOption(
                isVisible = !isInputHidden, isEnabled = hKeepEndStop,
                filter = filterStops ?: emptyMap()
            )
        } else if (optionsJson["DestinationStop"] is JsonNull) {
            EndStopProductOption()
        } else {
            null
        }
    }

    /**
     * Only presence counts: any value under FirstClass, even null or false, yields the option.
     */
    fun firstClassOption(optionsJson: JsonObject): FirstClassProductOption? {
        return if (optionsJson.containsKey("FirstClass")) {
            FirstClassProductOption()
        } else {
            null
        }
    }

    /**
     * An object needs Type "textinput" to yield an option; any other or missing Type returns null.
     * JSON null gives a default option.
     */
    fun licensePlateOption(optionsJson: JsonObject): LicensePlateProductOption? {
        return if (optionsJson["LicensePlate"] is JsonObject) {
            val obj = optionsJson["LicensePlate"] as JsonObject

            val isInputHidden: Boolean = (obj["Hidden"] ?: obj["hidden"])?.jsonPrimitive?.boolean ?: false

            val inputType = obj["Type"]?.jsonPrimitive?.content

            if ("textinput" == inputType) {
                LicensePlateProductOption(isVisible = !isInputHidden)
            } else {
                null
            }
        } else if (optionsJson["LicensePlate"] is JsonNull) {
            LicensePlateProductOption()
        } else {
            null
        }
    }

    /** The name the tariff validators call originStopOption under. */
    fun startStopOption(optionsJson: JsonObject, hKeepStartStop: Boolean = true): StartStopProductOption? =
        originStopOption(optionsJson, hKeepStartStop)

    /**
     * Unlike the destination stop method, any present value that is not an object, JSON null or a
     * string included, gives a default option; only an absent key returns null. Type is passed on
     * as raw text.
     */
    fun originStopOption(optionsJson: JsonObject, hKeepStartStop: Boolean = true): StartStopProductOption? {
        return if (optionsJson["OriginStop"] != null) {
            if (optionsJson["OriginStop"] is JsonObject) {
                val obj = optionsJson["OriginStop"] as JsonObject

                val type = obj["Type"]?.jsonPrimitive?.content

                val isInputHidden: Boolean = (obj["Hidden"] ?: obj["hidden"])?.jsonPrimitive?.boolean ?: false
                val filterStops: Map<String, String>? =  (obj["Filter"] as? JsonObject)?.toStringMap()

                return StartStopProductOption(
                    isVisible = !isInputHidden, isEnabled = hKeepStartStop,
                    filter = filterStops ?: emptyMap(),
                    type = type
                )
            } else {
                return StartStopProductOption()
            }
        } else {
            null
        }
    }

    /**
     * Presence of the key is enough. A non-object value still yields a visible option, because the
     * hidden flag then falls back to false.
     */
    fun originStopTariffAuthorityOption(optionsJson: JsonObject): OriginStopTariffAuthorityAssignedIdProductOption? {
        return if (optionsJson.containsKey("OriginStopTariffAuthorityAssignedId")) {
            val obj = optionsJson["OriginStopTariffAuthorityAssignedId"] as? JsonObject

            val isInputHidden: Boolean = (obj?.let { it["Hidden"] ?: it["hidden"] })?.jsonPrimitive?.boolean ?: false

            OriginStopTariffAuthorityAssignedIdProductOption(isVisible = !isInputHidden)
        } else {
            null
        }
    }

    /**
     * JSON null yields an invisible option that still carries hKeepDisplayZoneId as its enabled
     * flag. The same rule holds for the origin zone name and for the destination and end zone
     * methods below.
     */
    fun originZoneIdOption(optionsJson: JsonObject, hKeepDisplayZoneId: Boolean = true): OriginZoneIdProductOption? {
        return if (optionsJson["OriginZoneId"] is JsonObject) {
            val obj = optionsJson["OriginZoneId"] as JsonObject

            val isInputHidden: Boolean = (obj["Hidden"] ?: obj["hidden"])?.jsonPrimitive?.boolean ?: false

            OriginZoneIdProductOption(isVisible = !isInputHidden, isEnabled = hKeepDisplayZoneId)
        } else if (optionsJson["OriginZoneId"] is JsonNull) {
            OriginZoneIdProductOption(isVisible = false, isEnabled = hKeepDisplayZoneId)
        } else {
            null
        }
    }

    /**
     * Same shape as originZoneIdOption, keyed on "OriginZoneName".
     */
    fun originZoneNameOption(optionsJson: JsonObject, hKeepDisplayZoneName: Boolean = true): OriginZoneNameProductOption? {
        return if (optionsJson["OriginZoneName"] is JsonObject) {
            val obj = optionsJson["OriginZoneName"] as JsonObject

            val isInputHidden: Boolean = (obj["Hidden"] ?: obj["hidden"])?.jsonPrimitive?.boolean ?: false

            OriginZoneNameProductOption(isVisible = !isInputHidden, isEnabled = hKeepDisplayZoneName)
        } else if (optionsJson["OriginZoneName"] is JsonNull) {
            OriginZoneNameProductOption(isVisible = false, isEnabled = hKeepDisplayZoneName)
        } else {
            null
        }
    }

    /**
     * Offers the first passenger type of each child product, skipping products without one, and
     * preselects the last. For example, products with types [A, B], none and [C] give available
     * [A, C] with C as the initial value. A null product list gives an empty list and no initial
     * value.
     */
    fun passengerTypeOption(optionsJson: JsonObject, forProduct: List<ChildProductBlueprint>?, hKeepPassengerType: Boolean): PassengerTypeProductOption? {
        return if (optionsJson.containsKey("PassengerType")) {
            val possiblePassengerTypes =
                forProduct?.mapNotNull { it.passengerType?.firstOrNull() }?.toList()
            val defaultPassengerType = possiblePassengerTypes?.lastOrNull()

            PassengerTypeProductOption(availableTypes = possiblePassengerTypes ?: emptyList(), initialData = defaultPassengerType)
        } else {
            null
        }
    }

    /**
     * The option is always invisible, whatever the key holds.
     */
    fun priceLevelCodeOption(optionsJson: JsonObject): PriceLevelCodeProductOption? {
        return if (optionsJson.containsKey("PriceLevelCode")) {
            PriceLevelCodeProductOption(isVisible = false)
        } else {
            null
        }
    }

    fun priceLevelOption(
        optionsJson: JsonObject,
        forProduct: List<ChildProductBlueprint>?,
        priceLevelIdExtractor: ((product: ChildProductBlueprint) -> PriceLevel?)? = null,
        hKeepPriceLevels: Boolean = true
    ): PriceLevelProductionOption? {
        // Any present value, JSON null included, yields an option; only an absent key returns
        // null.
        return if (optionsJson["PriceLevel"] != null) {
            /**
             * by default filled with the generic shortDescription
             */
            val extractor = priceLevelIdExtractor ?: PriceLevelExtractor
            // Without a caller-supplied extractor, PriceLevelExtractor below maps each product,
            // and products it maps to null are dropped.
            val possiblePriceLevels =
                (forProduct ?: emptyList()).mapNotNull { extractor(it) }
                    .toList()
            // A preselection exists only when exactly one level is found or hKeepPriceLevels is
            // true, and then the last level is chosen. For example, two levels with
            // hKeepPriceLevels false leave no initial value, and an empty list always gives null.
            val defaultPriceLevel =
                if (possiblePriceLevels.size == 1 || hKeepPriceLevels) possiblePriceLevels.lastOrNull() else null


            var isInputHidden = false
            if (optionsJson["PriceLevel"] is JsonObject) {
                val obj = optionsJson["PriceLevel"] as JsonObject

                // Only "Hidden" is read here, through booleanOrNull, so a non-boolean value means
                // visible instead of an exception.
                isInputHidden = obj["Hidden"]?.jsonPrimitive?.booleanOrNull ?: false
            }

            PriceLevelProductionOption(
                isVisible = !isInputHidden, availablePriceLevels = possiblePriceLevels,
                initialData = defaultPriceLevel
            )
        } else {
            null
        }
    }

    fun productNumberOption(optionsJson: JsonObject): ProductNumberOption? {
        return if (optionsJson["ProductNumber"] is JsonObject) {
            val obj = optionsJson["ProductNumber"] as JsonObject

            val isInputHidden: Boolean = (obj["Hidden"] ?: obj["hidden"])?.jsonPrimitive?.boolean ?: false

            // The last Values entry supplies the number, used as both actual and initial data. A
            // missing array, a non-object entry or a missing Value gives null.
            val productNumber = ((obj["Values"] as? JsonArray)?.lastOrNull() as? JsonObject)?.get("Value")?.jsonPrimitive?.content

            ProductNumberOption(isVisible = !isInputHidden, actualData = productNumber,
                initialData = productNumber)
        } else if (optionsJson["ProductNumber"] is JsonNull) {
            // JSON null yields a hidden option with no number.
            ProductNumberOption(isVisible = false)
        } else if (optionsJson["ProductNumber"] is JsonPrimitive) {
            // A bare value means the product number came without the usual object. It is kept as
            // both number and default, and hidden.
            val productNumber = (optionsJson["ProductNumber"] as JsonPrimitive).content
            /**
             * used as default
             */
            ProductNumberOption(isVisible = false,
                actualData = productNumber, initialData = productNumber)
        } else {
            null
        }
    }

    /**
     * Maps the Type of RelationId to a relation option. An absent key, a non-object value, a
     * missing Type or an unknown Type all give null. Every type except "value" produces an
     * invisible option.
     */
    fun relationOption(optionsJson: JsonObject): ProductOption? {
        if (!optionsJson.containsKey("RelationId")) {
            return null
        }
        val relationObject = (optionsJson["RelationId"] as? JsonObject)

        val relationType: String? = (relationObject?.let { it["Type"] ?: it["type"] })?.jsonPrimitive?.content

        val productTicketType: String? = (relationObject?.let { it["TicketType"] ?: it["tickettype"] })?.jsonPrimitive?.content

        val tspFilterParameters = relationObject?.get("Parameters") as? JsonObject

        val isInputHidden = (relationObject?.let { it["Hidden"] ?: it["hidden"] })?.jsonPrimitive?.boolean ?: false

        val ticketHolderAreas =
            (relationObject?.let { it["Values"] ?: it["values"] }) as? JsonArray

        var relationIdOption: ProductOption? = null
        if (relationType != null) {
            when (relationType) {
                "tariffarea" -> {
                    relationIdOption =
                        RelationIdTariffAreaProductOption(isVisible = false)
                }

                "tickettype" -> {
                    // A missing TicketType becomes an empty string.
                    relationIdOption =
                        RelationIdTicketTypeProductionOption(
                            isVisible = false,
                            type = productTicketType ?: ""
                        )
                }

                "productinstance" -> {
                    relationIdOption = RelationProductOption(isVisible = false)
                }

                "stopzone" -> {
                    relationIdOption = RelationIdStopZoneProductionOption(isVisible = false)
                }

                "ticketproduct" -> {
                    // Parameters are converted only when they form an object; otherwise parameters
                    // is null.
                    relationIdOption = RelationIdTicketProductOption(
                        isVisible = false, parameters = tspFilterParameters?.toStringMap()
                    )
                }

                "value" -> {
                    // Each object in Values becomes an area whose id and name may be null.
                    // Non-object entries are skipped, and the last area is preselected.
                    val possibleValues: MutableList<RelationArea> = ArrayList()

                    if (ticketHolderAreas != null) {
                        for (area in ticketHolderAreas) {
                            if (area !is JsonObject)
                                continue

                            val areaId = area["Value"]?.jsonPrimitive?.content
                            val areaName = area["Name"]?.jsonPrimitive?.content
                            possibleValues.add(RelationArea(areaId, areaName))
                        }
                    }

                    val defaultValue: RelationArea? = possibleValues.lastOrNull()

                    // Here Hidden disables input but the option stays visible, and the method
                    // returns early instead of going through relationIdOption.
                    return RelationIdValueProductionOption(
                        isEnabled = !isInputHidden,
                        isVisible = true,
                        availableDataList = possibleValues,
                        initialData = defaultValue
                    )
                }
            }
        }

        return relationIdOption
    }

    /**
     * Any present value yields an option. A non-object value gives an empty class list with
     * isOptional false.
     */
    fun requiredTicketClassOption(optionsJson: JsonObject): RequiredTicketClassProductOption? {
        return if (!optionsJson.containsKey("RequiredTicketClass")) {
            null
        } else {
            val obj = optionsJson["RequiredTicketClass"] as? JsonObject

            val isInputHidden = (obj?.let { it["Hidden"] ?: it["hidden"] })?.jsonPrimitive?.boolean ?: false

            val ticketClasses = (obj?.let { it["Values"] ?: it["values"] }) as? JsonArray

            val classes: MutableList<TicketClass> = ArrayList()

            if (ticketClasses != null) {
                for (iClass in ticketClasses) {
                    if (iClass !is JsonObject)
                        continue

                    val classId = iClass["Value"]?.jsonPrimitive?.content
                    val className = iClass["Name"]?.jsonPrimitive?.content
                    // TicketClass takes the name first, then the id; entries lacking either are
                    // still added with null in its place.
                    classes.add(
                        TicketClass(
                            className, classId
                        )
                    )
                }
            }

            // Hidden maps to isOptional here, not to visibility.
            RequiredTicketClassProductOption(
                isOptional = isInputHidden,
                availableTicketClasses = classes
            )
        }
    }

    /**
     * Like licensePlateOption, but JSON null or any non-object value returns null, since Type is
     * then missing.
     */
    fun requiredTicketNumberOption(optionsJson: JsonObject): RequiredTicketNumberProductOption? {
        return if (!optionsJson.containsKey("RequiredTicketNumber")) {
            null
        } else {
            val obj = optionsJson["RequiredTicketNumber"] as? JsonObject

            val isInputHidden: Boolean = (obj?.let { it["Hidden"] ?: it["hidden"] })?.jsonPrimitive?.boolean ?: false

            val inputType = obj?.get("Type")?.jsonPrimitive?.content

            if ("textinput" == inputType) {
                RequiredTicketNumberProductOption(isVisible = !isInputHidden)
            } else {
                null
            }
        }
    }

    fun routeAreasOption(optionsJson: JsonObject): RouteAreasProductOption? {
        // An object sets visibility from Hidden; JSON null gives an invisible option; anything
        // else, or no key, gives null.
        return if (optionsJson["RouteAreas"] is JsonObject) {
            val obj = optionsJson["RouteAreas"] as JsonObject
            val isInputHidden: Boolean = (obj["Hidden"] ?: obj["hidden"])?.jsonPrimitive?.boolean ?: false

            RouteAreasProductOption(isVisible = !isInputHidden)
        } else if (optionsJson["RouteAreas"] is JsonNull) {
            RouteAreasProductOption(isVisible = false)
        } else {
            null
        }
    }

    fun destinationZoneIdOption(optionsJson: JsonObject, hKeepDisplayZoneId: Boolean = true): TargetZoneIdProductOption? {
        // Same shape as originZoneIdOption, keyed on "DestinationZoneId".
        return if (optionsJson["DestinationZoneId"] is JsonObject) {
            val obj = optionsJson["DestinationZoneId"] as JsonObject
            val isInputHidden: Boolean = (obj["Hidden"] ?: obj["hidden"])?.jsonPrimitive?.boolean ?: false

            TargetZoneIdProductOption(isVisible = !isInputHidden, isEnabled = hKeepDisplayZoneId)
        } else if (optionsJson["DestinationZoneId"] is JsonNull) {
            TargetZoneIdProductOption(isVisible = false, isEnabled = hKeepDisplayZoneId)
        } else {
            null
        }
    }

    fun createEndZoneOption(optionsJson: JsonObject, hKeepDisplayZoneId: Boolean = true): EndZoneIdProductOption? {
        // Same shape as destinationZoneIdOption, keyed on "EndZoneId".
        return if (optionsJson["EndZoneId"] is JsonObject) {
            val obj = optionsJson["EndZoneId"] as JsonObject
            val isInputHidden: Boolean = (obj["Hidden"] ?: obj["hidden"])?.jsonPrimitive?.boolean ?: false

            EndZoneIdProductOption(isVisible = !isInputHidden, isEnabled = hKeepDisplayZoneId)
        } else if (optionsJson["EndZoneId"] is JsonNull) {
            EndZoneIdProductOption(isVisible = false, isEnabled = hKeepDisplayZoneId)
        } else {
            null
        }
    }

    fun destinationZoneNameOption(optionsJson: JsonObject, hKeepDisplayZoneName: Boolean = true): TargetZoneNameProductOption? {
        // Same shape as originZoneNameOption, keyed on "DestinationZoneName".
        return if (optionsJson["DestinationZoneName"] is JsonObject) {
            val obj = optionsJson["DestinationZoneName"] as JsonObject

            val isInputHidden: Boolean = (obj["Hidden"] ?: obj["hidden"])?.jsonPrimitive?.boolean ?: false

            TargetZoneNameProductOption(isVisible = !isInputHidden, isEnabled = hKeepDisplayZoneName)
        } else if (optionsJson["DestinationZoneName"] is JsonNull) {
            TargetZoneNameProductOption(isVisible = false, isEnabled = hKeepDisplayZoneName)
        } else {
            null
        }
    }

    /**
     * Default price-level mapping; it reads only the product's priceLevels list and, when that
     * list has a single entry, its shortDescription.
     */
    private object PriceLevelExtractor : Function1<ChildProductBlueprint, PriceLevel?> {
        override fun invoke(product: ChildProductBlueprint): PriceLevel? {
            val priceLevels = product.priceLevels ?: emptyList()

            // One level: the id comes from it and the name from shortDescription. Two levels: the
            // first is the id and the second the name. None, or three and more, give null, which
            // priceLevelOption drops. A null list counts as empty.
            return when (priceLevels.size) {
                1 -> {
                    // A null entry becomes an empty id.
                    val priceLevelId = priceLevels.first() ?: ""

                    // The name is the JSON text produced by encodeToString, not the raw field
                    // value.
                    val priceLevelName = JsonConfigs.lenientJson.encodeToString(product.shortDescription)

                    PriceLevel(priceLevelId, priceLevelName)
                }
                2 -> {
                    val priceLevelId = priceLevels.first() ?: ""
                    val priceLevelName = priceLevels.lastOrNull() ?: ""
                    PriceLevel(priceLevelId, priceLevelName)
                }
                else -> null
            }
        }
    }
}
