package app.controller

/**
 * Check-in data is built per listener from the trip's check-in payload.
 */
private class NotifyCheckedOut(
        private val checkOutData: CheckOutData,
        private val currentTrip: CurrentTrip
) : (Controller.Delegate) -> Unit {
    override fun invoke(listener: Controller.Delegate) =
            listener.onDidCheckOut(checkOutData, CheckInData.fromPayload(currentTrip.checkInPayload))
}
