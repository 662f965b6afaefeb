package app.tracking

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Data classes for the entries stored by [TrackingStorage].
 */
object Bundle2 {
    /**
     * Equality covers all four fields, datetime included, so BeaconStore treats the same beacon
     * seen at another time as a new entry.
     */
    @Serializable
    data class Beacon(
        val uuid: String,
        val major: Int,
        val minor: Int,
        @Serializable(with = Iso8601DateTimeSerializer::class)
        val datetime: DateTime
    )

    /**
     * The type property is written under the JSON key "action"; roomId and token may both be null.
     */
    @Serializable
    data class CheckOutInfo(
        val roomId: Int?,
        val token: String?,
        @SerialName("action")
        val type: CheckOutInfo.Action,
        @Serializable(with = Iso8601DateTimeSerializer::class)
        val datetime: DateTime,
    ) {

        @Serializable(with = CheckOutActionSerializer::class)
        enum class Action {
            @SerialName("checkout")
            Checkout,

            @SerialName("continue")
            Continue
        }

        /**
         * Built from the constants and their Kotlin names, so renaming a constant may change how
         * stored check-outs are written and read back.
         */
        object CheckOutActionSerializer : FixValueEnumSerializer<CheckOutInfo.Action>(
            Action.values(), CheckOutInfo.Action::name
        )
    }

    /**
     * An entry in the log.
     *
     * @param msg message to log
     * @param level log level, the ordinal of [app.logging.LogLevel] plus one
     * @param datetime date of log
     */
    @Serializable
    data class LogEntry(
        val msg: String,
        val level: Int,
        @Serializable(with = Iso8601DateTimeSerializer::class)
        val datetime: DateTime
    )

}
