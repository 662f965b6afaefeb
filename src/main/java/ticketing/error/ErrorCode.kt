/*
 * Lists the ticketing error codes, each pairing a fixed integer code with an optional
 * human-readable message that defaults to empty when omitted.
 */
package ticketing.error

/**
 * Codes run from 1 to 29 in declaration order. fromErrorCode copies both code and message, so an
 * entry without text, such as NotValidStop, yields an error with code 2 and no message.
 */
public enum class ErrorCode(public val code: Int, public val message: String = "") {
    InternalError(1),
    NotValidStop(2),
    ProductCorrupted(3),
    NoTicketAvailableWithTheID(4),
    NotValidCombination(5),
    NotValidTariff(6, "Not a valid tariff"),
    TicketDetailsNotAvailable(7),
    NotLoggedIn(8, "User not logged in"),
    NotEnoughCredit(9),
    ProductNotPurchasable(10, "This product is not purchasable"),
    NotMatchingProduct(11),
    NotDirectlyPurchasableProduct(12),
    StopIsNotMatchingThePriceLevel(13),
    AreaIsNotMatchingThePriceLevel(14),
    BackendNotConfigured(15, "ShopBackend not configured"),
    CheckForSubscriptionFailed(16),
    ProductNotPurchasableAtSelectedDateTime(17),
    InvalidResponse(18),
    MissingTicketEntitlement(19),
    NotAnActivationTicket(20, "The selected ticket is no ActivationTicket"),
    OutsideOfActivationInterval(21, "The ticket cannot be activated anymore. e.g. expired activation time"),
    TicketAlreadyActivated(22, "The ticket is already activated"),
    OfflineActivationNotPossible(23),
    TicketEntitlementMissingAtSelectedDateTime(24),
    TicketEntitlementDifferentFileTypes(25),
    NotLoggedOutForGuestOrder(26),
    NoDeviceIdAvailable(27),
    IncorrectDeviceDateTime(28),
    VoucherNotApplicable(29)
}
