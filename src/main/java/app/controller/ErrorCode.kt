/*
 * Maps named error conditions to integer codes, and fromCode turns an integer back into its
 * constant.
 */
package app.controller

enum class ErrorCode(val code: Int) {
    /**
     * Code 0 doubles as the fallback for any integer fromCode cannot match.
     */
    UnknownError(0),
    InternalError(1),
    MissingLocationPermission(2),
    NoInternetConnection(3),
    RequestTimeOut(4),
    UserNotLoggedIn(5),
    CouldNotGetCurrentPosition(6),
    NoStopsNearby(7),
    InvalidTrafficNetwork(8),
    Unauthorized(9),
    AccessTokenExpired(10),
    LocationServicesDisabled(11),
    DetectedMockLocation(12),
    InvalidResponse(13),
    NonMatchingProfileIdForActiveCheckIn(14),
    RequestFailed(15),
    ReducedAccuracyLocations(16),
    StopNotMatchingCoordinate(17),

    /**
     * Negative codes form a second group starting at -1000, and the sequence has gaps, such as
     * -1018 through -1021.
     */
    UserNotAuthenticated(-1000),
    UserProfileNotAuthenticated(-1001),
    NoAdultAvailableCode(-1002),
    ActiveCheckIn(-1003),
    ActiveCheckInWithoutConfirmation(-1004),
    CheckInAlreadyConfirmed(-1005),
    NoCheckInConfirmed(-1006),
    TripIdNotAvailable(-1007),
    TripNotAvailable(-1008),
    PointNotAvailable(-1009),
    TicketNotGenerated(-1010),
    PaymentNotPossible(-1011),
    TicketNotAvailable(-1012),
    TicketOrderNotAvailable(-1013),
    PriceCalculation(-1014),
    NoPaymentProviderAvailable(-1015),
    CheckOutAlreadyAvailable(-1016),
    NoActiveCheckIn(-1017),

    NoMyTicketsAvailable(-1022),
    NoOrderWindowAvailable(-1024),
    UserBlocked(-1026),
    NoPaymentProviderAvailableForUser(-1027),
    RegistrationIncomplete(-1028),
    UserDataOrganizationNameNotAvailable(-1030);

    companion object {
        /**
         * Scans all entries linearly and returns the first match, so codes must stay unique. An
         * unmatched value such as 42 or -1019 yields UnknownError, which makes it
         * indistinguishable from a real code 0.
         */
        fun fromCode(code: Int): ErrorCode {
            return entries
                .find { it.code == code }
                ?: UnknownError
        }
    }
}
