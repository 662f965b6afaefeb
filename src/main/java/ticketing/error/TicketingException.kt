package ticketing.error

/**
 * The message has the form "tag: code. message". For example, fromErrorCode(ErrorCode.NotLoggedIn)
 * gives "net.belteria.ticketing: 8. User not logged in".
 */
public class TicketingException(public val error: TicketingError) : Exception(error.tag + ": " + error.code + ". " + error.message)

/** The name the EFA provider casts a failure's exception to. */
public typealias ErrorException = TicketingException
