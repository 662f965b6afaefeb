package app.controller

/**
 * Hands the same check-in data and ticket to every listener's onResumeCurrentTrip.
 */
private class NotifyResumeCurrentTrip(private val checkInData: CheckInData,
                                      private val ticket: Ticket) : (Controller.Delegate) -> Unit {
    override fun invoke(listener: Controller.Delegate) =
            listener.onDidCheckIn(checkInData, ticket)
}
