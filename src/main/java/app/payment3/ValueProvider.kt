package app.payment3

/** A flag of a filter mask: its bit value. */
interface ValueProvider {
    val value: Int
}
