/*
 * Serializable bundle of creation and last-modification date-times, one availability TimePeriod
 * and a list of validity periods.
 */
package model

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.Serializable

/**
 * All properties default to null, so decoding accepts input that leaves any of them out.
 */
@Serializable
data class Timestamps(
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val creation: DateTime? = null,

    @Serializable(with = Iso8601DateTimeSerializer::class)
    val lastModification: DateTime? = null,

    val availability : TimePeriod? = null,

    val validity : List<TimePeriod>? = null
)
