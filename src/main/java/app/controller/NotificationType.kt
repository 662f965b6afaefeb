/*
 * Lists the kinds of notification, each with a fixed Int code that Notification2 stores in place
 * of the enum itself. The codes run from 1 to 17 without gaps. fromCode searches the entries one
 * by one and returns null for a code that has no match, such as 0.
 */
package app.controller

enum class NotificationType(val code: Int) {

    MaxTravelTimeExceeded(1),
    MaxTravelTimeExceededWarning(2),
    MaxTravelTimeExceededLastWarning(3),

    LeftValidTrafficNetwork(4),

    MissingLocationPermission(5),

    DetectedMockLocation(6),

    MaxStopStayDurationExceeded(7),
    MaxStopStayDurationExceededWarning(8),
    MaxStopStayDurationExceededLastWarning(9),

    RemindToCheckOut(10),

    ExitVehicleNoTransitStationBeOut(11),
    ExitVehicleNoTransitStationSuggestion(12),

    StoppedUsingPublicTransportBeOut(13),
    StoppedUsingPublicTransportWarning(14),
    StoppedUsingPublicTransportSuggestion(15),

    CheckOutStarted(16),

    CheckOutFinished(17),

    ;

    companion object {

        fun fromCode(code: Int): NotificationType? {

            return NotificationType.entries.find { it.code == code }
        }
    }
}
