/*
 * Embeds the nullable product number in the text; a null value prints as null.
 */
package ticketing.validator

internal class ProductNumberFromTicketLog(private val productNumber: String?) : () -> Any {
    override fun invoke() = "productnumber from ticketdetails=$productNumber"
}
