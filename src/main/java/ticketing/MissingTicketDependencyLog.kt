/*
 * Builds a log message for a missing dependency, showing the id and the product's tariff.
 */
package ticketing

internal class MissingTicketDependencyLog(
    private val id: String,
    private val tariff: Product,
) : () -> String {

    override fun invoke() = "No ticket dependency found with id $id & tariff=${tariff.tariff}"
}
