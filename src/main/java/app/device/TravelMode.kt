package app.device

/** Per-beacon statistics holder; it keeps no data yet. */
class TravelMode
