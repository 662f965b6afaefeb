/*
 * Prints the entitlement list through the list's toString, as bracketed, comma-separated items.
 */
package ticketing.validator

import personalization.TicketEntitlement

internal class TicketEntitlementsLog(private val entitlements: List<TicketEntitlement>) : () -> Any {
    override fun invoke() = "Ticket entitlements: $entitlements"
}
