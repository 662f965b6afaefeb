package navigation

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import model.Journey

@Serializable
data class StateChange(
    val state: EventType,
    val ptIndex: Int,
    val index: Int,
    val journey: Journey?,
    @Required
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val datetime: DateTime? = DateTime(),
    // Not serialized; decoding restores the defaults.
    @Transient
    val lookUpTable: LookUpTable = LookUpTable.empty,
    @Transient
    val notBefore: DateTime? = null,
)
