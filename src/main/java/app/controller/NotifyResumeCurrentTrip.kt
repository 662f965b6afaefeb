package app.controller

/**
 * Hands the same check-in data and ticket to every listener's onDidCheckIn, as a resumed trip is reported.
 */
private class NotifyResumeCurrentTrip(private val checkInData: CheckInData,
                                      private val ticket: Ticket) : (ControllerListener) -> Unit {
    override fun invoke(listener: ControllerListener) =
            listener.onDidCheckIn(checkInData, ticket)
}
