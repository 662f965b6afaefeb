/*
 * Works out when a ticket stops being valid from its start time and its validity model. Minutes
 * adds straight to validFrom. Day and SevenDays pass 1 and 7 to plusTime on midnight of
 * validFrom's date in timeZone, then add the minutes of the first Any expiry. Week, Month, Unknown
 * and any expiry with a weekday other than Any log a warning and give null, and so does a missing
 * model.
 */
package ticketing.shop

import app.device.DateTime
import app.logging.LoggerFactory
import app.ticketing.extensions.plusTime

fun OrderResultTicket.calculateValidTo(
    validFrom: DateTime,
    timeZone: String
): DateTime? {
    validityModel?.let { validityModel ->
        if (validityModel.period == ValidityModelPeriod.Unknown) {
            LoggerFactory.withTag("OrderResultTicket").warn {
                "Unknown value ${validityModel.period.name} for ValidityModelPeriod. Cannot calculate validTo"
            }

            return null
        }

        // start of the validFrom day in the given time zone
        fun validFromStartOfDay() = DateTime(
            year = validFrom.year,
            month = validFrom.month,
            day = validFrom.day, hour = 0, minute = 0,
            timeZone = timeZone
        )

        // Minutes, Week and Month leave the function from inside their own branch, so any validTo
        // kept here comes from Day or SevenDays.
        val validTo = when (validityModel.period) {
            // For example, validFrom 10:00 with minutes = 90 gives 11:30, and the expiry list is
            // never checked on this path.
            ValidityModelPeriod.Minutes -> {
                // no further calculation needed. return now

                return validFrom.plusTime(
                    minutes = validityModel.minutes
                )
            }
            ValidityModelPeriod.Unknown -> {
                // this is invalid. abort

                null
            }
            ValidityModelPeriod.Day -> {
                // increase date by 1

                validFromStartOfDay().plusTime(1)
            }
            ValidityModelPeriod.SevenDays -> {
                validFromStartOfDay().plusTime(7)
            }
            ValidityModelPeriod.Week -> {
                // unknown valid to date. abort

                LoggerFactory.withTag("OrderResultTicket").warn {
                    "Unsupported value ${validityModel.period.name} for ValidityModelPeriod. Cannot calculate validTo"
                }

                return null
            }
            ValidityModelPeriod.Month -> {
                // unknown valid to date. abort

                LoggerFactory.withTag("OrderResultTicket").warn {
                    "Unsupported value ${validityModel.period.name} for ValidityModelPeriod. Cannot calculate validTo"
                }

                return null
            }
        }

        validTo?.let { validTo2 ->
            // checking for unsupported expiry models here

            validityModel.expiryList.firstOrNull { expiryModel ->
                expiryModel.weekDay != ValidityModelExpiry.Any
            }?.let { expiryModel ->
                // contains unsupported / unknown week constraint. abort

                LoggerFactory.withTag("OrderResultTicket").warn {
                    "Unknown/Unsupported value ${expiryModel.weekDay.name} for ValidityModelExpiry. Cannot calculate validTo"
                }

                return null
            }

            // Only the first Any entry counts, and an empty list returns validTo2 unchanged. For
            // example, midnight plus expiryMinutes 180 gives 03:00.
            validityModel.expiryList.firstOrNull { expiryModel ->
                expiryModel.weekDay == ValidityModelExpiry.Any
            }?.let { expiryModel ->
                return validTo2.plusTime(
                    minutes = expiryModel.expiryMinutes
                )
            }

            return validTo2
        }
    }

    // Reached when validityModel is null or the period gave no validTo.
    return null
}
