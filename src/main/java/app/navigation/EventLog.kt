package app.navigation

import app.device.DateTime
import app.tracking.Event
import navigation.Record
import navigation.StateChange

public sealed class EventLog {
    private val events = mutableListOf<Event>()
    private val stateChanges = mutableListOf<StateChange>()

    fun addEvent(event: Event) {
        events.add(event)
    }

    fun addNotification(text: String) {
        events.add(Event(datetime = DateTime(), action = Event.Action.Notification, notification = listOf(text)))
    }

    open fun recordStateChange(stateChange: StateChange) {
        // Compared with the last stored entry, so in a run of matching lookup tables only the
        // first keeps its journey.
        val sc =
            if (stateChanges.lastOrNull()?.lookUpTable?.hasSameStops(stateChange.lookUpTable) == true) {
                // Same lookup table as the previous entry: store it without the journey
                stateChange.copy(journey = null)
            } else {
                stateChange
            }

        stateChanges.add(sc)
    }

    /**
     * Both lists are copied, so later additions do not change a returned Record.
     */
    open fun snapshot() = Record(events = events.toList(), stateChanges = stateChanges.toList())
}
