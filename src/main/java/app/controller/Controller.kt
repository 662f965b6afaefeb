package app.controller

import app.payment3.CiBoTicketDetails

/**
 * The check-in/check-out controller: check-in, check-out and the trip, the session token and the
 * backend's tickets. Outcomes of check-in, check-out and login go to the registered delegates.
 */
interface Controller {
    fun checkIn(withData: CheckInData)
    fun checkOut(stop: Stop)
    fun checkInWithToken(accessToken: String, expires: Long): Error?
    fun getAccessToken(): String?
    fun stopCheckIn()
    fun isCheckedIn(): Boolean
    fun getTripData(): CheckInData?
    fun getActiveTrip(): Ticket?
    fun resumeCurrentTrip(callback: ((Boolean) -> Unit)?)
    fun notifyUserAction(alertId: Int, userAction: Int)
    fun getNearbyStops(callback: (List<Stop>?, Error?) -> Unit)
    fun canCheckIn(stop: Stop): Boolean
    fun getOrderWindows(callback: (List<OrderWindow>?, Error?) -> Unit)
    fun getAttributeList(inTicketId: Int, callback: (List<Attribute>?, Error?) -> Unit)
    fun getTicketDetails(ticketId: Long, callback: (Ticket2?, Error?) -> Unit)
    fun getTicket(id: Long, callback: (CiBoTicketDetails?, Error?) -> Unit)
    fun getMyTickets(offset: Long, callback: (List<Ticket2>?, Long, Error?) -> Unit)
    fun getConnections(from: String, to: String, offset: Int, limit: Int, callback: (List<Ticket2>?, Error?) -> Unit)
    fun addDelegate(delegate: Delegate)
    fun removeDelegate(delegate: Delegate)
    fun getDelegates(): Set<Delegate>

    /** Receives the outcomes of the controller's jobs. */
    interface Delegate {
        fun onCheckInFailed(error: Error)
        fun onDidLogin()
        fun onLoginFailed(error: Error)
        fun onDidLogout()
        fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket)
        fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData)
        fun onCheckOutFailed(error: Error)
        fun onDisplayNotification(notification: Notification2)
    }
}
