/*
 * Serializable request body carrying the single Long id for a DetailOrder call.
 */
package app.payment3

import kotlinx.serialization.Serializable
import ticketing.UpperCaseApi

/**
 * Request payload for DetailOrder.
 */
@Serializable @UpperCaseApi
data class DetailOrderPayload(val id: Long) {
    override fun toString(): String = "Payload(id=$id)"
}
