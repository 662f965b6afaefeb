/*
 * Converts payer data between this package's Payer and app.ticketing.api.Payer by copying each
 * field by name, and builds an api Payer from a Passenger.
 */
package app.payment3

import ticketing.Passenger

internal fun app.ticketing.api.Payer.fromExternal() = Payer(
    firstName = firstName,
    lastName = lastName,
    gender = gender,
    locality = locality,
    postalCode = postalCode,
    streetAddress = streetAddress,
    email = email,
    dob = dob)

internal fun Payer.toExternal() = app.ticketing.api.Payer(
    firstName = firstName,
    lastName = lastName,
    gender = gender,
    locality = locality,
    postalCode = postalCode,
    streetAddress = streetAddress,
    email = email,
    dob = dob
)

/**
 * Only names, gender and birth date carry over; gender becomes lowercase text or stays null, and
 * address and email are set to null.
 */
internal fun Passenger.fromOrderInfo() = app.ticketing.api.Payer(
    firstName = firstName,
    lastName = lastName,
    gender = gender?.toString()?.lowercase(),
    locality = null,
    postalCode = null,
    streetAddress = null,
    email = null,
    dob = birthDate)
