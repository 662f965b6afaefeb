package app.controller

import app.device.DateTime
import app.device.JsonProvider
import app.messages2.Messages
import kotlinx.serialization.Serializable

/**
 * maxDuration and currentDuration use -1 when no duration applies.
 */
@Serializable
data class Notification2(
    val code: Int,
    val text: String,
    val isForcedCheckOut: Boolean,
    val stop: Stop? = null,
    val maxDuration: Int = -1,
    val currentDuration: Int = -1,
    val actions: List<Action>? = null
) {

    fun toJson(): String {
        return JsonProvider.json.encodeToString(serializer(), this)
    }

    @Serializable
    data class Action(
        val title: String,
        val code: Int
    ) {

        fun toJson(): String {
            return JsonProvider.json.encodeToString(serializer(), this)
        }

        companion object {

            /**
             * Malformed or mismatched JSON yields null instead of throwing.
             */
            fun fromJson(str: String): Action? {
                return runCatching {
                    JsonProvider.json.decodeFromString(serializer(), str)
                }.getOrNull()
            }

            fun createCheckOut(): Action {

                // Falls back to fixed English text when no translation exists; code 1 marks
                // check-out, 0 marks continue.
                return Action(Messages.translate("Notification.Action.CheckOut") ?: "Check out", 1)
            }

            fun createContinue(): Action {

                return Action(Messages.translate("Notification.Action.Continue") ?: "Continue", 0)
            }
        }
    }

    /** The action codes a user answers a notification with. */
    enum class UserAction(val code: Int) { continueJourney(0), checkOut(1) }

    /** A forced check-out notification ends the trip. */
    val shouldCheckOut: Boolean get() = isForcedCheckOut

    companion object {

        /**
         * Forced check-outs get no actions by default; others offer Continue, then Check out, in
         * that order.
         */
        fun create(
            code: NotificationType,
            isForcedCheckOut: Boolean,
            stop: Stop? = null,
            dateTime: DateTime? = null,
            maxDuration: Int = -1,
            currentDuration: Int = -1,
            actions: List<Action>? = if (isForcedCheckOut) null else listOf(
                Action.createContinue(),
                Action.createCheckOut()
            )
        ): Notification2 {

            val text = Messages.notificationMessage(
                code,
                stop,
                dateTime,
                maxDuration,
                currentDuration
            )

            return Notification2(
                code.code,
                text,
                isForcedCheckOut,
                stop,
                maxDuration,
                currentDuration,
                actions
            )
        }

        fun fromJson(str: String): Notification2? {
            return runCatching {
                JsonProvider.json.decodeFromString(serializer(), str)
            }.getOrNull()
        }
    }
}
