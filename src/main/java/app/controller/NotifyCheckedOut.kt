/*
 * Listener action that reports a check out through onDidCheckOut. It passes the check-out data and
 * check-in data rebuilt from the trip's payload.
 */
package app.controller

private class NotifyCheckedOut(
        private val checkOutData: CheckOutData,
        private val currentTrip: CurrentTrip
) : (ControllerListener) -> Unit {
    override fun invoke(listener: ControllerListener) =
            listener.onDidCheckOut(checkOutData, CheckInData.fromPayload(currentTrip.checkInPayload))
}
