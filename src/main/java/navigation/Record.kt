/*
 * Holds recorded tracking events and state changes as one JSON-serializable object decoded through
 * the shared JsonProvider configuration.
 */
package navigation

import app.device.JsonProvider
import app.tracking.Event
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

@Serializable
data class Record(val events: List<Event>, val stateChanges: List<StateChange>) {
    companion object {
        /** Decodes a record from JSON; returns null if decoding fails. */
        fun fromJson(json: String): Record? {
            return kotlin.runCatching {
                // This return leaves fromJson directly with the decoded record; an exception is
                // caught by runCatching and turned into null by getOrNull.
                return JsonProvider.json.decodeFromString<Record>(json)
            }
                .getOrNull()
        }
    }
}
