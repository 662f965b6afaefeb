package ticketing

import app.logging.Logger
import app.logging.LoggerFactory

/**
 * A single top-level logger named "TicketManager" that any ticketing code can share.
 */
val logger: Logger = LoggerFactory.getLogger("TicketManager")

/**
 * Default language to be used by ticket server and for display if different languages are available for a ticket
 */
var defaultLanguage = "en"

/**
 * Language to be used by ticket server and for display if different languages are available for a ticket
 */
var language = "de"
