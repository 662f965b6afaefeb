/*
 * Orders Ticket2 items by departure, earliest first, using compareValues.
 */
package app.controller

/** @suppress */
class ValueComparator : Comparator<Ticket2> {
    override fun compare(o1: Ticket2, o2: Ticket2) =
            compareValues(o1.departure, o2.departure)
}
