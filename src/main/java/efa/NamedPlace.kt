package efa

/** A place the trip planner knows by id and type. */
interface NamedPlace {
    val id: String
    val type: String
}
