package app.ticket

/** A place that string settings are read from. */
interface Place {
    fun getString(key: String, default: String): String
}
