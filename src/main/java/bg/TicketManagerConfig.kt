package bg

/**
 * Per-customer settings of a TicketManager: the time zone its ticket times are read in, and whether
 * tickets may be activated offline when the shop cannot be reached.
 */
class TicketManagerConfig(
    val timeZone: String = "Europe/Berlin",
    val offlineActivation: Boolean = false,
)
