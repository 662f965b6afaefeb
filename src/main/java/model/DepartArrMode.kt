package model

/** Whether a trip request's time is the departure or the arrival. */
enum class DepartArrMode {
    Depart, Arrival;

    val isArrival: Boolean get() = this == Arrival
}
