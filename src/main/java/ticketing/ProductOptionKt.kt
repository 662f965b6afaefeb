/*
 * Extension functions that copy and validate ProductOption subtypes, each choosing its behaviour
 * with a `when` on the concrete subtype and throwing NoWhenBranchMatchedException for any subtype
 * it does not list. checkRequirements only reads the option: it compares the current actual data
 * against the option's available values, and defaults are not considered. validateWithDefaults
 * first writes the initial (default) data into an option whose actual data is null, then checks
 * it, so calling it changes the option. Because of that, checkRequirements can give a different
 * result depending on whether validateWithDefaults ran on the same instance first. validate simply
 * returns what toOptionState gives.
 */
package ticketing

import app.logging.Logger
import app.logging.LoggerFactory
import ticketing.error.ErrorCode
import ticketing.error.TicketingError
import ticketing.data.TicketDetail

/**
 * A top-level logger registered under the name "ProductOption".
 */
val productOptionKey: Logger = LoggerFactory.getLogger("ProductOption")

/**
 * Returns a copy of this option as a [ProductOption].
 */
fun ProductOption.toRule(): ProductOption {
    // Each branch smart-casts `this` and calls that subtype's own no-argument copy(), so the
    // result has the same concrete type, returned as ProductOption.
    return when (this) {
        is AreaChoiceProductOption -> copy()
        is AuthorizationPermissionProductionOption -> copy()
        is DateTimeProductOption -> copy()
        is EavCodeProductOption -> copy()
        is EndStopProductOption -> copy()
        is ExtraTariffAreasProductOption -> copy()
        is LicensePlateProductOption -> copy()
        is MunicipalityProductOption -> copy()
        is OriginStopTariffAuthorityAssignedIdProductOption -> copy()
        is OriginZoneIdProductOption -> copy()
        is OriginZoneNameProductOption -> copy()
        is ParkingPlaceProductOption -> copy()
        is PassengerCountProductOption -> copy()
        is PassengerInfoProductOption -> copy()
        is PassengerTypeProductOption -> copy()
        is PriceLevelCodeProductOption -> copy()
        is PriceLevelProductionOption -> copy()
        is ProductNumberOption -> copy()
        is RelationProductOption -> copy()
        is RelationIdRelationsForOrigDestProductOption -> copy()
        is RelationIdStopZoneProductionOption -> copy()
        is RelationIdTariffAreaProductOption -> copy()
        is RelationIdTicketProductOption -> copy()
        is RelationIdTicketTypeProductionOption -> copy()
        is RelationIdValueProductionOption -> copy()
        is RequiredTicketClassProductOption -> copy()
        is RequiredTicketNumberProductOption -> copy()
        is RouteAreasProductOption -> copy()
        is StartStopProductOption -> copy()
        is TargetZoneIdProductOption -> copy()
        is TargetZoneNameProductOption -> copy()
        is ValidUntilProductOption -> copy()
        is DeliveryTypeProductOption -> copy()
        is FirstClassProductOption -> copy()
        else -> throw NoWhenBranchMatchedException()
    }
}

/**
 * Validates this option through its [ProductOption.toOptionState].
 */
fun ProductOption.validate(): ProductOptionValidationResult {
    // Takes the result straight from toOptionState; neither checkRequirements nor
    // validateWithDefaults is consulted here.
    return toOptionState()
}

/**
 * Validate a product option according to requirements for ordering the product.  ***Defaults are NOT considered***
 * in this method.
 */
fun ProductOption.checkRequirements(): ProductOptionValidationResult = when (this) {
    is AreaChoiceProductOption,
    is EavCodeProductOption,
    is ExtraTariffAreasProductOption,
    is LicensePlateProductOption,
    is OriginStopTariffAuthorityAssignedIdProductOption,
    is OriginZoneNameProductOption,
    is PriceLevelCodeProductOption,
    is ProductNumberOption,
    is RequiredTicketNumberProductOption,
    is RouteAreasProductOption,
    is FirstClassProductOption,
    is TargetZoneNameProductOption ->
        ProductOptionValidationResult(this.actualData != null)

    is AuthorizationPermissionProductionOption -> {
        // Apart from the date-time cases, this is the only branch in checkRequirements that
        // attaches a TicketingError; the other branches return just the boolean.
        val isOk = this.actualData != null
        ProductOptionValidationResult(
            isOk,
            if (!isOk) TicketingError(
                ErrorCode.MissingTicketEntitlement.code,
                "No TicketEntitlement for this product has been found or approved"
            ) else null
        )
    }

    is EndStopProductOption ->
        ProductOptionValidationResult(!this.typedActualData?.id.isNullOrEmpty())

    is MunicipalityProductOption ->
        ProductOptionValidationResult(this.actualDataValue?.let { this.availableMunicipalities.contains(it) } == true)

    is OriginZoneIdProductOption -> {
        // A null value always fails; a non-null value passes when availableZones is null or empty,
        // otherwise it must be listed.
        val actual = this.actualDataValue
        if (actual == null) ProductOptionValidationResult(false)
        else {
            val zones = this.availableZones
            // Passes unless the list has entries and lacks the value, e.g. zones [A, B] with
            // actual C gives false, while an empty list with actual C gives true.
            ProductOptionValidationResult(!(!zones.isNullOrEmpty() && !zones.contains(actual)))
        }
    }

    is ParkingPlaceProductOption ->
        ProductOptionValidationResult(this.actualData?.let { this.availableParkingPlaces.contains(it) } == true)

    is PassengerCountProductOption ->
        ProductOptionValidationResult(this.availableNumberOfPassengers.contains(this.actualDataValue))

    is PassengerTypeProductOption ->
        ProductOptionValidationResult(this.availableTypes.contains(this.actualDataString))

    is PriceLevelProductionOption -> {
        // With available price levels, the actual value must be one of them; with none available,
        // any non-null value passes.
        if (this.availablePriceLevels.isNotEmpty()) ProductOptionValidationResult(
            this.availablePriceLevels.contains(this.actualDataValue)
        )
        else ProductOptionValidationResult(this.actualDataValue != null)
    }

    is RelationProductOption -> {
        // The match is by id only, so the other fields of the chosen relation may differ from the
        // available entry.
        ProductOptionValidationResult(this.typedActualData?.let { actual ->
            this.availableDataList.any { it.id == actual.id }
        } == true)
    }

    is RelationIdStopZoneProductionOption -> ProductOptionValidationResult(this.actualDataRef?.let { ref ->
        this.availableDataList.any { it.areaNumber == ref.areaNumber }
    } == true)

    is RelationIdTariffAreaProductOption -> {
        // A null or empty list fails before any element is indexed, so the index reads below
        // always have at least one entry.
        this.actualDataList.run {
            when {
                isNullOrEmpty() ->
                    ProductOptionValidationResult(false)

                // When destinationEnabled is set, both origin and destination are required:
                // [{areaId "1"}] fails on size, while [{"1"}, {"2"}] passes. The first areaId is
                // checked before the size, which is safe because the list is known to be non-empty
                // here.
                this@checkRequirements.destinationEnabled ->
                    ProductOptionValidationResult(!this[0].areaId.isNullOrEmpty() && this.size > 1 && !this[1].areaId.isNullOrEmpty())

                else -> ProductOptionValidationResult(!this[0].areaId.isNullOrEmpty())
            }
        }
    }

    is RelationIdTicketProductOption -> {
        // Only checks that the first relation key has a non-empty id; the value is not compared
        // with any list of available tickets.
        ProductOptionValidationResult(this.actualData?.let { !it.relationKeys?.firstOrNull()?.id.isNullOrEmpty() } == true)
    }

    is RelationIdTicketTypeProductionOption -> {
        // A null actualDataItem ends in `?: false`, so it fails.
        ProductOptionValidationResult(this.actualDataItem?.let { actual: TicketDetail ->
            val realActual: String? = actual.relationKeys?.firstOrNull()?.id
            // Compares only the first relation-key id on each side; if the actual item has no
            // keys, realActual is null and matches any available entry whose first key id is also
            // null.
            this.availableDataList.any { it.relationKeys?.firstOrNull()?.id == realActual }
        } ?: false)
    }

    is RelationIdValueProductionOption -> {
        // Entries are matched by areaId alone.
        ProductOptionValidationResult(this.actualDataValue?.let { actual ->
            this.availableDataList.any { it.areaId == actual.areaId }
        } == true)
    }

    is RelationIdRelationsForOrigDestProductOption ->
        ProductOptionValidationResult(this.actualData?.let { this.availableDataList.contains(it) } == true)

    is RequiredTicketClassProductOption ->
        ProductOptionValidationResult(this.actualTicketClass?.let { this.availableTicketClasses.contains(it) } == true)

    is StartStopProductOption -> {
        // Unlike the first check, the membership test below uses equality of the whole stop
        // object, not just its id.
        val actual = this.actualStop
        val available = this.availableStops

        // actual must not be empty, and if available isn't empty, actual has to be in available
        ProductOptionValidationResult(!(actual?.id.isNullOrEmpty()) &&
                !(!available.isNullOrEmpty() && actual?.let { available.contains(it) } != true)
        )
    }

    is TargetZoneIdProductOption -> {
        // an empty list of available zones accepts any zone
        val actual = this.actualString
        if (actual == null) ProductOptionValidationResult(false)
        else {
            val zones = this.availableZones
            ProductOptionValidationResult(!(!zones.isNullOrEmpty() && !zones.contains(actual)))
        }
    }

    is ValidUntilProductOption -> {
        // Always passes, whatever the actual data.
        ProductOptionValidationResult(true)
    }

    is DateTimeProductOption ->
        when (this.type) {
            // FIXED_NOW needs no chosen value, so it passes unconditionally.
            DateTimeProductOption.DateTimeOptionType.FIXED_NOW -> ProductOptionValidationResult(true)
            DateTimeProductOption.DateTimeOptionType.FIXED_DATE_TIME -> ProductOptionValidationResult(this.actualDateTime == null)

            // These types rely on the option's own isValid for range checking.
            DateTimeProductOption.DateTimeOptionType.WEEK,
            DateTimeProductOption.DateTimeOptionType.DATE_TIME,
            DateTimeProductOption.DateTimeOptionType.MONTH_YEAR,
            DateTimeProductOption.DateTimeOptionType.FIXED_DATE,
            DateTimeProductOption.DateTimeOptionType.FIXED_TIME -> {
                // The error is attached only when a date was chosen and is out of range, so a
                // missing date yields false with no error.
                val isValid = this.isValid
                ProductOptionValidationResult(
                    isValid,
                    if (this.actualDateTime != null && !isValid) TicketingError(
                        ErrorCode.ProductNotPurchasableAtSelectedDateTime.code,
                        "The selected datetime is outside of its defined limits"
                    ) else null
                )
            }
        }

    is PassengerInfoProductOption ->
        ProductOptionValidationResult(
            this.actualDataList?.any { it.firstName.isNullOrEmpty() || it.lastName.isNullOrEmpty() } != true
        )

    is DeliveryTypeProductOption ->
        ProductOptionValidationResult(this.actualItem?.let { this.availableData.contains(it) } == true)

    else -> throw NoWhenBranchMatchedException()
}

/**
 * Validate a product option according to requirements for ordering the product.  ***Defaults ARE applied***
 * in this method.
 */
fun ProductOption.validateWithDefaults(): ProductOptionValidationResult = when (this) {
    is AuthorizationPermissionProductionOption,
    is EavCodeProductOption,
    is ExtraTariffAreasProductOption,
    is OriginZoneIdProductOption,
    is OriginZoneNameProductOption,
    is PassengerCountProductOption,
    is PriceLevelCodeProductOption,
    is PriceLevelProductionOption,
    is RelationProductOption,
    is RelationIdRelationsForOrigDestProductOption,
    is RelationIdStopZoneProductionOption,
    is RelationIdTariffAreaProductOption,
    is RelationIdTicketProductOption,
    is RelationIdTicketTypeProductionOption,
    is RouteAreasProductOption,
    is TargetZoneIdProductOption,
    is DeliveryTypeProductOption,
    is FirstClassProductOption,
    is TargetZoneNameProductOption ->
        ProductOptionValidationResult(initialData.run {
            // First group: a null actual value is filled from initialData, and the option passes
            // only if its actual value equals the default. For example, with initial X, a null
            // actual becomes X and passes, while an actual Y fails.
            if (this@validateWithDefaults.actualData == null) this@validateWithDefaults.setActualData(this)
            this@validateWithDefaults.actualData == this
        })

    is AreaChoiceProductOption,
    is EndStopProductOption,
    is LicensePlateProductOption,
    is MunicipalityProductOption,
    is OriginStopTariffAuthorityAssignedIdProductOption,
    is ParkingPlaceProductOption,
    is PassengerInfoProductOption,
    is PassengerTypeProductOption,
    is ProductNumberOption,
    is RequiredTicketClassProductOption,
    is RequiredTicketNumberProductOption,
    is StartStopProductOption,
    is ValidUntilProductOption ->
        ProductOptionValidationResult(initialData.run {
            // Second group: the default is filled in the same way, but any non-null actual value
            // passes, so it fails only when both actual and initial data are null.
            if (this@validateWithDefaults.actualData == null) this@validateWithDefaults.setActualData(this)
            this@validateWithDefaults.actualData != null
        })

    is DateTimeProductOption ->
        when {
            // FIXED_NOW is excluded, so it never receives the initial date-time and falls through
            // to the else branch.
            this.actualDateTime == null && this.type != DateTimeProductOption.DateTimeOptionType.FIXED_NOW -> {
                this.setActualDateTime(this.initialDataValue)
                // No default was available either, so the option fails without a TicketingError.
                if (this.actualDateTime == null)
                    ProductOptionValidationResult(false)
                else {
                    val isValid = this.isValid
                    ProductOptionValidationResult(
                        isValid,
                        if (!isValid) TicketingError(
                            ErrorCode.ProductNotPurchasableAtSelectedDateTime.code,
                            "The selected datetime is outside of its defined limits"
                        ) else null
                    )
                }
            }

            else -> {
                // FIXED_NOW is treated as always valid; every other type uses isValid and gets the
                // out-of-limits error when that is false.
                val isValid = if (this.type == DateTimeProductOption.DateTimeOptionType.FIXED_NOW) true else this.isValid
                ProductOptionValidationResult(
                    isValid,
                    if (!isValid) TicketingError(
                        ErrorCode.ProductNotPurchasableAtSelectedDateTime.code,
                        "The selected datetime is outside of its defined limits"
                    ) else null
                )
            }
        }

    is RelationIdValueProductionOption -> {
        // The value is captured as `ad` before any write, so the checks below use the original
        // actual value even after setActualData runs.
        this.actualDataValue.let { ad ->
            if (ad == null) {
                // A missing value is replaced by the default and passes at once, even when
                // initialDataValue is null as well.
                this.setActualData(this.initialDataValue)
                ProductOptionValidationResult(true)
            } else this.initialDataValue?.let {
                // An existing value must share the default's areaId; when there is no default, any
                // existing value passes.
                ProductOptionValidationResult(ad.areaId == it.areaId)
            } ?: ProductOptionValidationResult(true)
        }
    }

    else -> throw NoWhenBranchMatchedException()
}
