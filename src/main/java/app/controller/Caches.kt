package app.controller

/** The attribute lists already loaded, by type. */
internal object AttributeCache {
    val attributes = mutableMapOf<Int, List<Attribute>>()
}

/** The current trip as last read or written, and the running check-in/check-out flags. */
internal object TripCache {
    var trip: CurrentTrip? = null
    var loaded = false
    var checkedIn = false
    var checkedOut = false
}
