/*
 * Serializable span between two optional date-times with an open-end flag; both date-times are
 * encoded through Iso8601DateTimeSerializer.
 */
package model

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input may omit any field.
 */
@Serializable
data class TimePeriod (
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val from : DateTime? = null,

    @Serializable(with = Iso8601DateTimeSerializer::class)
    val to : DateTime? = null,

    val isOpenEnd : Boolean = false
)
